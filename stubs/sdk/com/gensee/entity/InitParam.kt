// Stand-in for the Gensee live SDK's InitParam (com.gensee.entity): what
// com.solrarel.ui.learn.live.LiveActivity joins a room with (room number, the student's token,
// nickname and user id, all from the app's server).
package com.gensee.entity

class InitParam {
    var number = ""
    var k = ""
    var nickName = ""
    var userId = 0L
}
