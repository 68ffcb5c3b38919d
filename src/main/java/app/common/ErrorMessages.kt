/*
 * Turns a HuodeException into a readable Chinese message by looking up its numeric error code in a
 * fixed table. The table is built once, when the object is first used, and is only read after
 * that. describeError is the only entry point. When the table has no entry for a code, it falls
 * back to the enum name plus the number.
 */
package app.common

import com.bokecc.sdk.mobile.exception.HuodeException

object ErrorMessages {
    /**
     * Keys are the integers from the error code's Value(). Codes with no entry here, such as 110,
     * get the fallback text built in describeError.
     */
    private val errorMessages = hashMapOf(
        // 一、获取播放地址异常,对应错误码为1**
        101 to "无播放节点",
        102 to "视频无播放节点",
        103 to "音频无播放节点",
        104 to "授权验证失败",
        105 to "视频无法播放，请检查视频状态",
        106 to "请求播放数据失败，检查网络连接",
        107 to "服务端响应失败",
        108 to "获取服务器信息失败",
        109 to "视频已删除",
        111 to "请求播放数据时出现未知错误",
        112 to "获取当前播放清晰度出现异常",
        113 to "播放离线视频时出现未知错误",

        // 二、下载异常,对应错误码为2**
        201 to "下载地址不存在",
        202 to "视频下载节点不存在",
        203 to "下载失败，请检查视频状态",
        204 to "下载授权验证失败",
        205 to "请求下载数据失败",
        206 to "请求下载，服务端响应失败",
        207 to "下载请求的结果无效",
        208 to "获取下载清晰度的OnProcessDefinitionListener为空",
        209 to "设置下载结束点异常",
        210 to "请求下载地址响应码异常",
        211 to "被请求的下载文件无效或者本地设置的下载路径无效",
        212 to "下载初始化时出现IO异常",
        213 to "下载初始化时出现JSONException",
        214 to "下载初始化时出现NullPointerException",
        215 to "下载初始化时出现未知异常",
        216 to "恢复下载时出现IO异常",
        217 to "恢复下载时出现JSONException",
        218 to "恢复下载时出现NullPointerException",
        219 to "恢复下载时出现未知异常",
        220 to "获取下载清晰度时出现JSONException",
        221 to "下载设置的文件名为空",

        // 三、上传异常,对应错误码3**
        301 to "初始化上传信息失败",
        302 to "上传spark请求失败",
        303 to "上传时检查是否为续传时异常",
        304 to "检查上传时转化结果类型异常",
        305 to "检查上传时返回结果为空值",
        306 to "检查上传结果时失败",
        307 to "检查不到上传结果异常",
        308 to "上传请求异常，请检查网络连接",
        309 to "恢复上传时失败",
        310 to "恢复上传时出现未知错误",
        311 to "上传请求参数无效",
        312 to "上述时请求Spark时出现IOException",
        313 to "上传文件时出现IOException",
        314 to "上传结束当前线程时出现InterruptedException",
        315 to "上述时请求Spark时出现XmlPullParserException",
        316 to "水印文字颜色错误",
        317 to "水印文字内容错误",

        // 四、广告异常,对应错误码4**
        401 to "片头广告请求失败",
        402 to "片头广告Json解析失败",
        403 to "暂停广告请求失败",
        404 to "暂停广告Json解析失败",
        405 to "片头广告数据不存在",
        406 to "片头广告数据错误",
        407 to "暂停广告数据不存在",
        408 to "暂停广告数据错误",

        // 五、PCM文件异常,对应错误码5**
        501 to "文件不存在",
        502 to "不是一个pcm文件",
        503 to "DRM加密版本错误",
        504 to "源文件不存在",
        505 to "加载数据失败"
    )

    fun describeError(exception: HuodeException?): String {
        // A null exception or a null error code gives the name 未知 and the value -1, and -1 has no
        // table entry.
        val name = exception?.errorCode?.name ?: "未知"
        val value = exception?.errorCode?.Value() ?: -1
        val describe = errorMessages[value]

        // Example: an unmapped code named X with value 110 returns X(110), and a null exception
        // returns 未知(-1).
        return describe ?: "$name($value)"
    }
}
