/*
 * An in-memory store behind a stub HTTP backend. Db reads one catalog JSON object once: its arrays
 * of course types, meals, lives, teachers, subjects, questions, papers, chapters and coupon
 * templates. It also builds the seed users with their meals, coupons, chosen subjects and
 * messages. After that, users, login tokens, orders, answer sheets, uploads and messages are kept
 * only in these Kotlin collections, and every new id comes from the one counter behind nextId. The
 * Obj helpers read a missing or JSON-null field as 0, an empty string or false. The reply-shape
 * functions turn catalog objects and user state into the maps that handlers return.
 */
package stubserver

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

typealias Obj = JsonObject

fun Obj.i(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asInt ?: 0
fun Obj.s(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString ?: ""
fun Obj.b(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asBoolean ?: false
fun Obj.objs(k: String): List<Obj> = getAsJsonArray(k)?.map { it.asJsonObject } ?: emptyList()
fun Obj.ints(k: String): List<Int> = getAsJsonArray(k)?.map { it.asInt } ?: emptyList()
/** The named keys with their JSON values, for building replies. */
fun Obj.pick(vararg k: String): Map<String, Any?> = k.associateWith { get(it) }

fun now() = System.currentTimeMillis()
fun time(ms: Long, pattern: String = "yyyy-MM-dd HH:mm"): String = if (ms == 0L) "" else SimpleDateFormat(pattern).format(Date(ms))
const val DAY = 86_400_000L

class User(val id: Int, var phone: String, var password: String) {
    var nickname = "学员" + phone.takeLast(4)
    var username = ""
    var imageUrl = ""
    var courseTypeId = 0
    var umengToken = ""
    var idNumber = ""
    var idName = ""
    val meals = LinkedHashSet<Int>()
    val collects = LinkedHashSet<Int>()
    val appoints = HashSet<Int>()
    val starred = LinkedHashSet<Int>()
    /** Question id to whether the user's latest submitted answer was right. */
    val lastRight = LinkedHashMap<Int, Boolean>()
    val addresses = ArrayList<MutableMap<String, Any>>()
    val coupons = ArrayList<Coupon>()
    val orders = ArrayList<Order>()
    val messages = ArrayList<MutableMap<String, Any>>()
    /** Video id to the latest watch record, most recent last. */
    val records = LinkedHashMap<Int, Map<String, Any>>()
    val history = ArrayList<String>()
    val pages = ArrayList<Page>()
    val tests = ArrayList<Map<String, Any>>()
}

/** A coupon the user holds: state 1 unused, 3 used; an unused one past [due] reads as 4 (expired). */
class Coupon(val id: Int, val tpl: Obj, val due: Long, var state: Int = 1) {
    val shownState get() = if (state == 1 && due < now()) 4 else state
}

/** state 0 unpaid, 1 finished, 2 cancelled. */
class Order(val no: String, val user: User, val meal: Obj, val group: Obj, val payable: BigDecimal,
            val address: Map<String, Any>?, val coupon: Coupon?, val payType: String) {
    var state = 0
    val created = now()
    var payTime = 0L
    var idNumber = ""
    var idName = ""
    var commented = false
}

/** A user's answer sheet. kind: 1 past paper, 2 mock paper, 3 chapter, 4 daily practice; ref is the paper or chapter id. */
class Page(val id: Int, val kind: Int, val ref: Int, val subjectId: Int, val name: String, val pattren: Int, val qs: List<Int>, val minutes: Int) {
    val answers = LinkedHashMap<Int, Pair<String, Int>>()
    val created = now()
    var submitted = 0L
}

class Db(val cat: Obj) {
    val started = now()
    private var seq = 1000
    fun nextId() = ++seq
    val files = HashMap<String, ByteArray>()
    val tokens = HashMap<String, User>()
    val users = ArrayList<User>()
    val sms = HashMap<String, String>()
    val qas = ArrayList<Map<String, Any>>()
    val feedback = ArrayList<Map<String, Any>>()
    val hot = LinkedHashMap<String, Int>()
    val types = cat.objs("courseTypes")
    val meals = cat.objs("meals")
    val lives = cat.objs("lives")
    val teachers = cat.objs("teachers")
    val subjects = cat.objs("subjects")
    val questions = cat.objs("questions")
    val papers = cat.objs("papers")
    val chapters = cat.objs("exChapters")
    val analysis = cat.objs("analysisVideos")
    val couponTpls = cat.objs("coupons")
    val contact: Obj = cat.getAsJsonObject("contact")

    init {
        cat.getAsJsonArray("hotWords")?.forEach { hot[it.asString] = 1 }
        for (s in cat.objs("users")) {
            val u = newUser(s.s("phone"), s.s("password"))
            u.nickname = s.s("nickname").ifEmpty { u.nickname }
            u.username = s.s("username")
            u.courseTypeId = s.i("courseTypeId")
            u.meals += s.ints("meals")
            s.ints("coupons").forEach { grant(u, tpl(it)) }
            s.ints("usedCoupons").forEach { grant(u, tpl(it)); u.coupons.last().state = 3 }
            u.tests += s.ints("tests").map { subjectOut(byId(subjects, it, "科目")) }
            s.objs("messages").forEach { message(u, it.s("title"), it.s("desc"), it.i("type")) }
        }
    }

    fun newUser(phone: String, password: String) = User(nextId(), phone, password).also { users += it }
    fun userByPhone(phone: String) = users.firstOrNull { it.phone == phone }
    fun login(u: User) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u }

    fun <T> find(list: List<T>, what: String, test: (T) -> Boolean) = list.firstOrNull(test) ?: fail("${what}不存在")
    fun byId(list: List<Obj>, id: Int, what: String) = find(list, what) { it.i("id") == id }
    fun meal(id: Int) = byId(meals, id, "课程")
    fun tpl(id: Int) = byId(couponTpls, id, "优惠券")
    fun question(id: Int) = byId(questions, id, "题目")
    fun ofType(list: List<Obj>, type: Int?) = if (type == null || type == 0) list else list.filter { it.i("typeId") == type }
    fun typeName(id: Int) = types.firstOrNull { it.i("id") == id }?.s("name") ?: ""
    fun sections(m: Obj) = m.objs("chapters").flatMap { it.objs("sections") }
    fun videos(m: Obj) = sections(m).flatMap { it.objs("videos") }
    fun groupOf(gid: Int): Pair<Obj, Obj> = meals.firstNotNullOfOrNull { m -> m.objs("groups").firstOrNull { it.i("id") == gid }?.let { m to it } } ?: fail("班型不存在")

    fun store(f: Upload): String = "/files/upload/${nextId()}-${f.fileName.substringAfterLast('/')}".also { files[it] = f.bytes }

    fun message(u: User, title: String, desc: String, type: Int = 0) {
        u.messages += mutableMapOf("id" to nextId(), "title" to title, "desc" to desc, "type" to type, "time" to time(now()), "isRead" to false)
    }

    fun grant(u: User, t: Obj) {
        if (u.coupons.any { it.tpl === t }) fail("已领取过该优惠券")
        u.coupons += Coupon(nextId(), t, now() + t.i("days") * DAY)
        message(u, "优惠券到账", "您获得了「${t.s("name")}」")
    }

    fun finish(o: Order) {
        o.state = 1
        o.payTime = now()
        o.user.meals += o.meal.i("id")
        message(o.user, "购买成功", "您已成功开通「${o.meal.s("name")}」")
    }

    fun markPaid(orderNo: String) = users.flatMap { it.orders }.firstOrNull { it.no == orderNo && it.state == 0 }?.let { finish(it) }

    // ---- reply shapes ----

    fun subjectOut(s: Obj) = mapOf("subjectId" to s.i("id"), "subjectName" to s.s("name"), "courseId" to s.i("typeId"), "courseName" to typeName(s.i("typeId")))

    fun teacher(id: Int) = teachers.firstOrNull { it.i("id") == id }?.pick("teacherName", "teacherIcon", "teacherMark")
    fun teachersOf(o: Obj) = o.ints("teachers").mapNotNull { teacher(it) }
    fun sold(m: Obj) = m.i("payTimes") + users.sumOf { u -> u.orders.count { it.state == 1 && it.meal === m } }

    fun course(m: Obj) = m.pick("id", "isAudition", "name", "totalFee", "currentFee", "bannerPic", "remark", "times", "end_time") +
        mapOf("payTimes" to sold(m), "courseTypeName" to typeName(m.i("typeId")), "teacherList" to teachersOf(m), "bannerRootPic" to m.s("bannerPic"))

    fun owns(u: User?, mealId: Int) = u != null && mealId in u.meals

    fun video(v: Obj, m: Obj, u: User?) = v.pick("id", "name", "timeLength", "totalTime") + mapOf(
        "vtype" to 1, "trySee" to v.b("trySee"), "endPoint" to (u?.records?.get(v.i("id"))?.get("endPoint") ?: 0),
        "fileUrl" to if (v.b("trySee") || owns(u, m.i("id"))) v.s("fileUrl") else "", "bannerPic" to m.s("bannerPic"))

    private fun liveStart(l: Obj) = started + (l.get("at").asDouble * 3_600_000).toLong()

    /** 1 not started, 2 live now, 3 ended, 4 ended with a recording. */
    fun liveState(l: Obj): Int {
        val start = liveStart(l)
        return when {
            now() < start -> 1
            now() < start + l.i("minutes") * 60_000L -> 2
            l.s("fileUrl").isNotEmpty() -> 4
            else -> 3
        }
    }

    fun canWatch(l: Obj, u: User?) = u != null && (l.b("is_public") || owns(u, l.i("mealId")))

    fun live(l: Obj, u: User?) = l.pick("id", "is_public", "name", "fileUrl") + mapOf(
        "appointmentNum" to l.i("appointmentNum") + users.count { l.i("id") in it.appoints }, "state" to liveState(l),
        "startTime" to if (liveState(l) == 2) "直播中" else time(liveStart(l), "MM-dd HH:mm"), "start_time" to time(liveStart(l)),
        "number" to "${l.i("id")}", "teacherList" to teachersOf(l),
        "studentClientToken" to if (canWatch(l, u)) "stu-${u!!.id}-${l.i("id")}" else "")

    fun isRight(q: Obj, answer: String): Boolean {
        fun norm(a: String) = if (q.i("testType") == 3) a.trim().lowercase() else a.uppercase().filter { it in 'A'..'Z' }.toSortedSet().joinToString("")
        return answer.isNotBlank() && norm(answer) == norm(q.s("answer"))
    }

    fun accuracy(q: Obj): Float {
        val all = users.flatMap { it.pages }.mapNotNull { it.answers[q.i("id")]?.first }
        return if (all.isEmpty()) 0f else all.count { isRight(q, it) }.toFloat() / all.size
    }

    fun questionOut(q: Obj, u: User?, page: Page?): Map<String, Any?> {
        val ans = page?.answers?.get(q.i("id"))
        val options = q.getAsJsonArray("options")?.mapIndexed { n, t -> mapOf("optionName" to ('A' + n).toString(), "optionText" to t.asString, "optionImg" to "") }
        return q.pick("id", "testType", "title", "answer", "analysis") + mapOf("accuracy" to accuracy(q), "pastTime" to (ans?.second ?: 0),
            "isRight" to (ans != null && isRight(q, ans.first)), "isCollect" to (u != null && q.i("id") in u.starred),
            "userAnswer" to (ans?.first ?: ""), "optionList" to (options ?: emptyList()), "titlePic" to "", "analysisPic" to "")
    }

    fun paperOut(p: Page, u: User) = mapOf("testPageId" to p.ref, "userTestPageId" to p.id, "duration" to p.minutes,
        "remainTime" to p.answers.values.sumOf { it.second }, "testQuestionList" to p.qs.map { questionOut(question(it), u, p) })

    fun rightCount(p: Page) = p.qs.count { q -> p.answers[q]?.let { isRight(question(q), it.first) } == true }
    fun score(p: Page) = if (p.qs.isEmpty()) 0 else rightCount(p) * 100 / p.qs.size

    fun openPage(u: User?, kind: Int, ref: Int, pattren: Int) =
        u?.pages?.lastOrNull { it.kind == kind && it.ref == ref && it.pattren == pattren && it.submitted == 0L }

    fun pageState(p: Obj, u: User?) = p.pick("id", "title", "complexity", "year", "minutes") + mapOf(
        "type" to p.i("pageType"), "totalScore" to 100, "hasPermission" to (p.i("mealId") == 0 || owns(u, p.i("mealId"))),
        "isTrainFinish" to (openPage(u, p.i("pageType"), p.i("id"), 1) == null),
        "isExamFinish" to (openPage(u, p.i("pageType"), p.i("id"), 2) == null))

    fun couponOut(c: Coupon, groupId: Int? = null) = c.tpl.pick("name", "reduce", "ctype", "valid") + mapOf(
        "canUse" to (c.shownState == 1 && (groupId == null || groupId in c.tpl.ints("mealGroupIds"))), "dueTime" to c.due,
        "couponDetailId" to c.id, "state" to c.shownState, "id" to c.tpl.i("id"))

    fun orderOut(o: Order) = mapOf("orderNo" to o.no, "mealId" to o.meal.i("id"), "mealGroupId" to o.group.i("id"), "state" to o.state,
        "commentState" to o.commented, "mealName" to o.meal.s("name"), "mealGroupName" to o.group.s("name"), "totalFee" to o.group.s("currentFee"),
        "payedFee" to o.payable.toPlainString(), "nickname" to (o.address?.get("nickname") ?: ""), "phone" to (o.address?.get("phone") ?: ""),
        "address" to (o.address?.let { "${it["province"]}${it["city"]}${it["area"]}${it["address"]}" } ?: ""), "logisticsNo" to "",
        "create_time" to time(o.created), "pay_time" to time(o.payTime), "sendBookName" to o.meal.s("sendBookName"),
        "bannerRootPic" to o.meal.s("bannerPic"), "courseTypeName" to typeName(o.meal.i("typeId")), "protocolFile" to o.meal.s("protocolFile"),
        "idnumber" to o.idNumber, "idusername" to o.idName)

    /** Payment request for an unpaid order; success false means nothing is left to pay. */
    fun payInfo(o: Order): Map<String, Any> {
        if (o.state != 0) return mapOf("success" to false, "orderNo" to o.no)
        // Unlike a real WeChat Pay or Alipay request, appId, partnerId and sign are empty, and
        // prepayId and nonceStr are built from the order number. No payment provider takes part,
        // so an order only becomes paid when finish runs for it.
        return mapOf("success" to true, "orderNo" to o.no, "payType" to o.payType, "appId" to "", "partnerId" to "",
            "prepayId" to "prepay-${o.no}", "packageValue" to "Sign=WXPay", "nonceStr" to o.no.takeLast(8), "timeStamp" to "${o.created / 1000}",
            "sign" to "", "payInfo" to "out_trade_no=${o.no}&total_amount=${o.payable.toPlainString()}&subject=${o.meal.s("name")}")
    }
}
