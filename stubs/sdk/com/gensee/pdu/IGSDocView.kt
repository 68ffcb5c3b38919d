// Stand-in for the Gensee live SDK's IGSDocView (com.gensee.pdu): the document view type that
// OnDocViewEventListener's callbacks receive (com.solrarel.ui.learn.live.PlayerView).
package com.gensee.pdu

interface IGSDocView
