package app.common

import app.android.meta.MetaDataReader
import com.solrarel.App

class ChannelConfig {
    companion object {
        /**
         * The distribution channel, from the manifest's UMENG_CHANNEL meta-data.
         */
        fun channelCode(): String = MetaDataReader.getMetaData(App.context, "UMENG_CHANNEL")
    }
}
