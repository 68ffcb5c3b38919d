/*
 * Builds the stub backend's route table, where on registers one handler under one or more paths.
 * Each handler reads a Req and changes or reads the Db's in-memory state directly. Req.u is used
 * where a login is required and Req.user where it is optional, and fail rejects a request with the
 * message given. createOrder prices an order from its group's currentFee less a coupon's reduce,
 * and finishes it at once when nothing is left to pay; useCoupon opens zero-fee finished orders
 * instead. The question-bank handlers keep per-user Page answer sheets: submitPage freezes a sheet
 * and records lastRight, which the mistake list and chapter accuracy then read.
 */
package stubserver

import java.math.BigDecimal
import kotlin.random.Random

/** Path -> handler. A handler's return value is the envelope's data; Req.u demands a login (else 10002). */
fun Db.routes(): Map<String, (Req) -> Any?> {
    val r = HashMap<String, (Req) -> Any?>()
    fun on(vararg paths: String, h: (Req) -> Any?) = paths.forEach { r[it] = h }

    fun phone(q: Req) = q.s("phone").trim().also { if (!Regex("1\\d{10}").matches(it)) fail("手机号格式不正确") }
    fun sendCode(kind: String, phone: String): Any? {
        // No SMS is sent. The six-digit code is only stored under kind:phone and printed to
        // standard output, so it has to be read from the server's console. checkCode removes the
        // code after its first correct use.
        val code = "%06d".format(Random.nextInt(1_000_000))
        sms["$kind:$phone"] = code
        println("stub server: SMS code for $phone ($kind): $code")
        return null
    }
    fun checkCode(kind: String, phone: String, code: String) {
        if (code.isBlank() || sms["$kind:$phone"] != code.trim()) fail("验证码错误")
        sms.remove("$kind:$phone")
    }
    fun newPassword(q: Req, key: String = "password"): String {
        val p = q.s(key)
        if (p.length < 6) fail("密码至少6位")
        if (q.p.containsKey("againPassword") && q.s("againPassword") != p) fail("两次输入的密码不一致")
        return p
    }
    fun nonBlank(q: Req, k: String, what: String) = q.s(k).trim().ifEmpty { fail("请填写$what") }

    // ---- account ----
    on("/courseTypeList") { types.map { it.pick("id", "name") } }
    on("/getChooesCourseType") { mapOf("courseTypeId" to it.u.courseTypeId) }
    on("/updateChooesCourseType") { it.u.courseTypeId = byId(types, it.i("courseTypeId"), "科目").i("id"); null }
    on("/smscodeForRegister") { val p = phone(it); if (userByPhone(p) != null) fail("该手机号已注册"); sendCode("register", p) }
    on("/register") {
        val p = phone(it)
        if (userByPhone(p) != null) fail("该手机号已注册")
        val pw = newPassword(it)
        checkCode("register", p, it.s("smscode"))
        message(newUser(p, pw), "注册成功", "欢迎加入，开始你的学习吧")
        null
    }
    on("/login") { q -> login(userByPhone(q.s("phone").trim())?.takeIf { it.password.isNotEmpty() && it.password == q.s("password") } ?: fail("手机号或密码错误")) }
    on("/smscodeForQuickLogin") { sendCode("quick", phone(it)) }
    on("/quicklogin") {
        val p = phone(it)
        checkCode("quick", p, it.s("smscode"))
        login(userByPhone(p) ?: newUser(p, "").also { u -> message(u, "注册成功", "欢迎加入，开始你的学习吧") })
    }
    on("/smscodeForForgetPassword") { val p = phone(it); userByPhone(p) ?: fail("该手机号未注册"); sendCode("forget", p) }
    on("/forgetPassword") {
        val p = phone(it)
        val u = userByPhone(p) ?: fail("该手机号未注册")
        val pw = newPassword(it)
        checkCode("forget", p, it.s("smscode"))
        u.password = pw
        null
    }
    on("/userinfo") { val u = it.u; mapOf("id" to u.id, "nickname" to u.nickname, "username" to u.username, "phone" to u.phone, "imageUrl" to u.imageUrl) }
    on("/uploadumengtoken") { it.u.umengToken = it.s("umengToken"); null }
    on("/modifyNickname") { it.u.nickname = nonBlank(it, "nickname", "昵称"); null }
    on("/modifyName") { it.u.username = nonBlank(it, "name", "姓名"); null }
    on("/modifyPassword") { q ->
        if (q.u.password.isNotEmpty() && q.u.password != q.s("oldPassword")) fail("原密码错误")
        q.u.password = newPassword(q, "newPassword")
        null
    }
    on("/modifyIcon") { it.u.imageUrl = store(it.files.firstOrNull() ?: fail("请选择图片")); null }

    // ---- addresses ----
    on("/deliveryList") { it.u.addresses }
    on("/defaultDelivery") { q -> q.u.addresses.firstOrNull { it["isDefault"] == true } }
    on("/addDelivery", "/modifyDelivery") { q ->
        val u = q.u
        val a = q.io("deliveryId")?.let { id -> find(u.addresses, "地址") { it["id"] == id } } ?: mutableMapOf<String, Any>("id" to nextId()).also { u.addresses += it }
        a["nickname"] = nonBlank(q, "nickname", "收货人")
        a["phone"] = nonBlank(q, "phone", "手机号")
        a["address"] = nonBlank(q, "address", "详细地址")
        listOf("province", "city", "area").forEach { a[it] = q.s(it) }
        val default = q.io("isDefault") == 1 || u.addresses.size == 1
        if (default) u.addresses.forEach { it["isDefault"] = false }
        a["isDefault"] = default
        null
    }
    on("/deleteDelivery") { q ->
        val u = q.u
        val a = find(u.addresses, "地址") { it["id"] == q.i("deliveryId") }
        u.addresses.remove(a)
        if (a["isDefault"] == true) u.addresses.firstOrNull()?.set("isDefault", true)
        null
    }

    // ---- home, course tab, lives ----
    on("/bannalList") { cat.get("banners") }
    on("/index") { q ->
        val t = q.io("type")
        mapOf("courseTypeList" to types.map { it.pick("id", "name", "logo") },
            "hotCourseList" to ofType(meals, t).sortedByDescending { sold(it) }.map { course(it) },
            "liveList" to ofType(lives, t).map { live(it, q.user) })
    }
    on("/getPopInfo") { q ->
        cat.objs("popups").firstOrNull { p -> p.i("typeId") == q.io("courseTypeId") && (p.i("type") == 1 || q.user?.coupons?.any { it.tpl.i("id") == p.i("foreignId") } != true) }
            ?.let { it.pick("type", "foreignId", "popImg") + ("isPop" to true) } ?: mapOf("isPop" to false)
    }
    on("/popReceiveCoupon") { grant(it.u, tpl(it.i("couponId"))); "领取成功" }
    on("/subjectAuditionList") { q ->
        ofType(meals, q.io("type")).filter { it.b("isAudition") }.map { m ->
            mapOf("id" to m.i("id"), "name" to m.s("name"),
                "courseResourceList" to videos(m).filter { it.b("trySee") }.map { it.pick("id", "name", "fileUrl", "timeLength") + ("bannerPic" to m.s("bannerPic")) })
        }
    }
    on("/teacherAndAdvantage/info") {
        mapOf("teacherList" to teachers.map { mapOf("username" to it.s("teacherName"), "imageUrl" to it.s("teacherIcon"), "mark" to it.s("teacherMark")) },
            "advantageList" to cat.get("advantages"))
    }
    on("/courseList") { q -> ofType(meals, q.io("courseTypeId")).map { course(it) } }
    on("/allLive") { q -> ofType(lives, q.io("type")).filter { q.io("state") == null || liveState(it) == q.io("state") }.map { live(it, q.user) } }
    on("/liveInfo") { q ->
        val l = byId(lives, q.i("liveId"), "直播")
        val u = q.user
        val (state, label) = when {
            !l.b("is_public") && !owns(u, l.i("mealId")) -> 3 to "购买课程"
            liveState(l) == 2 -> 1 to "进入直播"
            liveState(l) == 1 -> if (u != null && l.i("id") in u.appoints) 0 to "已预约" else 2 to "立即预约"
            liveState(l) == 4 -> 4 to "观看回放"
            else -> 0 to "直播已结束"
        }
        mapOf("customId" to (u?.id ?: 0), "state" to state, "mealId" to l.i("mealId"), "nickname" to (u?.nickname ?: ""), "value" to label,
            "recommentCourseList" to ofType(meals, l.i("typeId")).map { course(it) }, "liveInfo" to live(l, u))
    }
    on("/liveAppoint") { q ->
        val u = q.u
        val l = byId(lives, q.i("liveId"), "直播")
        if (liveState(l) != 1) fail("直播已开始或已结束")
        if (!u.appoints.add(l.i("id"))) fail("已预约")
        null
    }
    on("/kefu/info") { contact }

    // ---- meal detail, collections, search, feedback ----
    on("/courseInfo") { q ->
        val m = meal(q.i("courseId"))
        mapOf("isCollect" to (q.user?.collects?.contains(m.i("id")) == true), "groupList" to m.get("groups"), "serviceList" to m.get("services"),
            "courseInfo" to m.pick("id", "name", "bannerPic", "sendBookName", "protocolFile", "end_time", "remark", "times") + mapOf(
                "bannerRootPic" to m.s("bannerPic"), "descPicList" to listOf(m.s("bannerPic")), "coursePicList" to listOf(m.s("bannerPic")),
                "courseTypeName" to typeName(m.i("typeId")), "customerPhone" to contact.s("phone"), "teacherList" to teachersOf(m)))
    }
    on("/commentList") { meal(it.i("courseId")).get("comments") ?: emptyList<Any>() }
    on("/getLessonListWithType") { q ->
        val m = meal(q.i("courseId"))
        // The app's tree: chapters (parentId 0) and their sections, each section with its lessons.
        m.objs("chapters").flatMap { c -> listOf(mapOf("id" to c.i("id"), "parentId" to 0, "name" to c.s("name"))) +
            c.objs("sections").map { s -> mapOf("id" to s.i("id"), "parentId" to c.i("id"), "name" to s.s("name"), "resourceList" to s.objs("videos").map { video(it, m, q.user) }) } }
    }
    on("/share/meal/") { "http://static.company.example/static/share/index.html?mealId=${meal(it.arg.toIntOrNull() ?: 0).i("id")}" }
    on("/addCourseCollect") { it.u.collects += meal(it.i("courseId")).i("id"); null }
    on("/cancelCourseCollect") { it.u.collects -= it.i("courseId"); null }
    on("/courseCollect") { q -> q.u.collects.reversed().map { course(meal(it)) } }
    on("/search") { q ->
        val w = nonBlank(q, "word", "关键词")
        q.user?.history?.apply { remove(w); add(0, w); if (size > 10) removeAt(10) }
        val found = meals.filter { m -> listOf(m.s("name"), m.s("remark"), typeName(m.i("typeId"))).any { it.contains(w, true) } }
        if (found.isNotEmpty()) hot[w] = (hot[w] ?: 0) + 1
        found.map { course(it) }
    }
    on("/searchHistoryAndHot") { q ->
        mapOf("hotList" to hot.entries.sortedByDescending { it.value }.take(10).map { mapOf("keyWord" to it.key) },
            "historyList" to (q.user?.history ?: emptyList()).map { mapOf("keyWord" to it) })
    }
    on("/clearHistory") { it.u.history.clear(); null }
    on("/addFeedBack") { q -> feedback += (q.p - "token") + ("content" to nonBlank(q, "content", "反馈内容")) + ("files" to q.files.map { store(it) }); null }

    // ---- learn tab ----
    on("/myCourse") { q ->
        val u = q.u
        u.meals.map { meal(it) }.map { m ->
            val ids = videos(m).map { it.i("id") }
            val mine = u.records.filterKeys { it in ids }
            mapOf("id" to m.i("id"), "name" to m.s("name"), "bannerPic" to m.s("bannerPic"), "videoTotal" to ids.size, "myVideo" to mine.size,
                "watchVideo" to mine.values.lastOrNull()?.filterKeys { it in listOf("mealId", "childOne", "childtypeId", "videoId", "endPoint", "videoName") },
                "study_time" to "已学${mine.values.sumOf { it["duration"] as Int } / 60}分钟",
                // set while the purchase's agreement is still unsigned: the app then asks for it first
                "orderNo" to (u.orders.lastOrNull { it.state == 1 && it.meal === m && m.s("protocolFile").isNotEmpty() && it.idNumber.isEmpty() }?.no ?: ""))
        }
    }
    on("/childtypeList") { q ->
        val m = meal(q.i("courseId"))
        fun count(vs: List<Obj>) = mapOf("videoNumber" to vs.size, "myVideoNumber" to vs.count { q.user?.records?.containsKey(it.i("id")) == true })
        m.objs("chapters").flatMap { c ->
            listOf(mapOf("id" to c.i("id"), "name" to c.s("name"), "parentId" to 0) + count(c.objs("sections").flatMap { it.objs("videos") })) +
                c.objs("sections").map { s -> mapOf("id" to s.i("id"), "name" to s.s("name"), "parentId" to c.i("id")) + count(s.objs("videos")) }
        }
    }
    /** classId is a meal, chapter or section id: its meal (mealId, else the one holding classId) and the sections under it. */
    fun classSections(id: Int, mealId: Int?): Pair<Obj, List<Obj>> {
        val m = mealId?.takeIf { it != 0 }?.let { meal(it) }
            ?: meals.firstOrNull { m -> m.i("id") == id || m.objs("chapters").any { c -> c.i("id") == id || c.objs("sections").any { it.i("id") == id } } } ?: fail("章节不存在")
        return m to m.objs("chapters").flatMap { c -> c.objs("sections").filter { m.i("id") == id || c.i("id") == id || it.i("id") == id } }
            .ifEmpty { fail("章节不存在") }
    }
    on("/videoList") { q -> classSections(q.i("classId"), q.io("mealId")).let { (m, ss) -> ss.flatMap { it.objs("videos") }.map { video(it, m, q.user) } } }
    on("/resourceList") { q ->
        val (m, ss) = classSections(q.i("classId"), null)
        if (!owns(q.u, m.i("id"))) fail("购买课程后可查看资料")
        ss.flatMap { it.objs("files") }
    }
    on("/addVideoRecord") { q ->
        val u = q.u
        val m = meal(q.i("mealId"))
        val v = find(videos(m), "视频") { it.i("id") == q.i("videoId") }
        val old = u.records.remove(v.i("id"))
        u.records[v.i("id")] = mapOf("mealId" to m.i("id"), "childOne" to q.i("childOne"), "childtypeId" to q.i("childtypeId"),
            "videoId" to v.i("id"), "videoName" to v.s("name"), "endPoint" to q.i("endPoint"), "totalTime" to q.i("totalTime"),
            "duration" to ((old?.get("duration") as Int?) ?: 0) + maxOf(0, q.i("duration")), "time" to time(now()))
        null
    }
    on("/questionList") { q -> qas.filter { it["childTypeId"] == q.i("childTypeId") && (q.io("status") != 1 || it["userId"] == q.u.id) } }
    on("/addQuestion") { q ->
        val u = q.u
        qas.add(0, mapOf("id" to nextId(), "userId" to u.id, "mealId" to q.i("mealId"), "childTypeId" to q.i("childTypeId"), "childTypeName" to q.s("childTypeName"),
            "content" to nonBlank(q, "content", "问题内容"), "userName" to u.nickname, "userImageUrl" to u.imageUrl,
            "imageUrls" to q.files.map { store(it) }, "comments" to emptyList<Any>(), "time" to time(now())))
        null
    }

    // ---- question bank ----
    fun page(q: Req) = find(q.u.pages, "试卷") { it.id == q.i("userTestPageId") }
    fun openNew(u: User, kind: Int, ref: Int, subjectId: Int, name: String, pattren: Int, qs: List<Int>, minutes: Int) =
        Page(nextId(), kind, ref, subjectId, name, pattren, qs, minutes).also { u.pages += it }

    on("/myTestType") { types.filter { t -> subjects.any { it.i("typeId") == t.i("id") } }.map { it.pick("id", "name") } }
    on("/myTestSubject") { q -> ofType(subjects, q.io("typeId")).map { subjectOut(it) } }
    on("/stutest/questionBank") { it.u.tests }
    on("/stutest/add") { q ->
        val u = q.u
        val chosen = q.s("subjects").split(',').mapNotNull { it.substringBefore(':').trim().toIntOrNull() }
            .map { id -> find(subjects, "科目") { it.i("id") == id && it.i("typeId") == q.i("courseId") } }
        if (chosen.isEmpty()) fail("请选择科目")
        u.tests.removeAll { it["courseId"] == q.i("courseId") }
        u.tests += chosen.map { subjectOut(it) }
        null
    }
    on("/stutest/testPageList") { q -> papers.filter { it.i("subjectId") == q.i("subjectId") && it.i("pageType") == q.i("pageType") }.map { pageState(it, q.user) } }
    on("/stutest/pageState") { q -> pageState(byId(papers, q.i("testPageId"), "试卷"), q.user) }
    on("/stutest/start") { q ->
        val u = q.u
        val p = byId(papers, q.i("testPageId"), "试卷")
        if (p.i("mealId") != 0 && !owns(u, p.i("mealId"))) fail("购买课程后可做此试卷")
        val pattren = q.i("pattren")
        val open = openPage(u, p.i("pageType"), p.i("id"), pattren)
        if (open != null && q.io("restart") == 1) u.pages.remove(open)
        paperOut(open?.takeIf { q.io("restart") != 1 }
            ?: openNew(u, p.i("pageType"), p.i("id"), p.i("subjectId"), p.s("title"), pattren, p.ints("questions"), p.i("minutes")), u)
    }
    on("/stutest/startPractice") { q ->
        val u = q.u
        val s = byId(subjects, q.i("subjectId"), "科目")
        val qs = questions.filter { it.i("subjectId") == s.i("id") }.map { it.i("id") }.sortedBy { u.lastRight[it] == true }.take(5)
        paperOut(openNew(u, 4, s.i("id"), s.i("id"), "每日一练", 1, qs, 0), u)
    }
    on("/stutest/submitQuestion") { q ->
        val p = page(q)
        if (p.submitted != 0L) fail("试卷已提交")
        val id = q.i("questionId")
        if (id !in p.qs) fail("题目不在此试卷中")
        p.answers[id] = q.s("userAnswer") to maxOf(0, q.io("pastTime") ?: 0)
        null
    }
    on("/stutest/savePage", "/chapterApp/savePage") { page(it); null }
    on("/stutest/submitPage", "/chapterApp/submitPage") { q ->
        val p = page(q)
        if (p.submitted == 0L) {
            p.submitted = now()
            p.answers.forEach { (id, a) -> q.u.lastRight.remove(id); q.u.lastRight[id] = isRight(question(id), a.first) }
        }
        null
    }
    on("/stutest/addCollect") { q ->
        val id = question(q.i("questionId")).i("id")
        if (q.i("state") == 1) q.u.starred += id else q.u.starred -= id
        null
    }
    on("/sth/pageDetails") { q ->
        val p = page(q)
        val others = users.flatMap { it.pages }.filter { it !== p && it.kind == p.kind && it.ref == p.ref && it.submitted != 0L }.map { score(it) }
        val use = p.answers.values.sumOf { it.second }
        mapOf("list" to p.qs.map { questionOut(question(it), q.u, p) }, "userPage" to mapOf(
            "isRight" to rightCount(p), "isError" to p.qs.size - rightCount(p), "score" to score(p), "pattren" to p.pattren,
            "ranking" to 1 + others.count { it > score(p) }, "upRank" to if (others.isEmpty()) 100 else others.count { it < score(p) } * 100 / others.size,
            "submitTime" to time(p.submitted), "useTime" to "%d分%02d秒".format(use / 60, use % 60)))
    }
    on("/sth/mistasks") { q ->
        val u = q.u
        u.lastRight.filterValues { !it }.keys.map { question(it) }.filter { it.i("subjectId") == q.i("subjectId") }
            .map { qu -> questionOut(qu, u, u.pages.lastOrNull { it.submitted != 0L && it.answers.containsKey(qu.i("id")) }) }
    }
    on("/sth/collect") { q -> q.u.starred.map { question(it) }.filter { it.i("subjectId") == q.i("subjectId") }.map { questionOut(it, q.u, null) } }
    on("/sth/pageRecord") { q ->
        q.u.pages.filter { it.submitted != 0L && it.subjectId == q.i("subjectId") }.reversed().map {
            mapOf("id" to it.id, "isRight" to rightCount(it), "isError" to it.qs.size - rightCount(it), "pageType" to minOf(it.kind, 3),
                "pattren" to it.pattren, "score" to score(it), "pageName" to it.name, "createTime" to time(it.created))
        }
    }
    // Chapters hold their sections, sections their lessons, each in "chapters"; only a lesson (no children) is a paper to start (testPageId is its id).
    fun lessons(c: Obj): List<Obj> = c.objs("chapters").flatMap { lessons(it) }.ifEmpty { listOf(c) }
    on("/chapterApp/chapterList") { q ->
        val u = q.u
        fun out(c: Obj, parentId: Int): Map<String, Any> {
            val ids = lessons(c).map { it.i("id") }
            val qs = questions.filter { it.i("chapterId") in ids }.map { it.i("id") }
            val done = qs.filter { it in u.lastRight }
            return mapOf("id" to c.i("id"), "parentId" to parentId, "level" to c.i("level"), "name" to c.s("name"), "tiSum" to qs.size, "doSum" to done.size,
                "accuracy" to if (done.isEmpty()) 0f else done.count { u.lastRight[it] == true }.toFloat() / done.size,
                "chapters" to c.objs("chapters").map { out(it, c.i("id")) }) + if (c.objs("chapters").isNotEmpty()) emptyMap() else
                mapOf("testPageId" to c.i("id"), "userTestPageId" to (openPage(u, 3, c.i("id"), 1)?.id ?: 0))
        }
        chapters.filter { it.i("subjectId") == q.i("subjectId") }.map { out(it, 0) }
    }
    on("/chapterApp/startChapter") { q ->
        val u = q.u
        val c = find(chapters, "章节") { ch -> lessons(ch).any { it.i("id") == q.i("testPageId") } }
        val l = byId(lessons(c), q.i("testPageId"), "章节")
        val open = openPage(u, 3, l.i("id"), 1)?.takeIf { it.id == q.io("userPageId") }
        paperOut(open ?: openNew(u, 3, l.i("id"), c.i("subjectId"), l.s("name"), 1,
            questions.filter { it.i("chapterId") == l.i("id") }.map { it.i("id") }, 0), u)
    }
    fun analysisOut(list: List<Obj>) = list.map { a ->
        val t = teachers.firstOrNull { it.i("id") == a.i("teacher") }
        a.pick("id", "name", "duration") + mapOf("watchNum" to a.i("watchNum") + users.count { it.records.containsKey(a.i("id")) },
            "teacherName" to (t?.s("teacherName") ?: ""), "teacherPictrue" to (t?.s("teacherIcon") ?: ""))
    }
    on("/videoParsingApp/VideoParsingShowList") { q -> analysisOut(analysis.filter { it.i("subjectId") == q.i("subjectId") }) }
    // The app sends the user's id in subjectId: the explanations of that user's chosen subjects and owned courses.
    on("/videoParsingApp/VideoParsingList") { q ->
        val u = find(users, "用户") { it.id == q.i("subjectId") }
        analysisOut(analysis.filter { a -> u.tests.any { it["subjectId"] == a.i("subjectId") } || a.objs("courses").any { owns(u, it.i("mealId")) } })
    }
    on("/videoParsingApp/getMealId") { q ->
        val id = q.i("resourceId")
        // An analysis names each course that holds it and that course's video; a paper names the course that unlocks it.
        (analysis.filter { it.i("id") == id }.flatMap { it.objs("courses") } + papers.filter { it.i("id") == id && it.i("mealId") != 0 }).map {
            mapOf("mealId" to it.i("mealId"), "courseVideoId" to it.i("videoId"), "mealName" to meal(it.i("mealId")).s("name"))
        }
    }
    // ids: the meal ids from getMealId, joined; the reply is the first one still to buy.
    on("/combo/getComboList") { q ->
        val ids = q.s("ids").split(',').mapNotNull { it.trim().toIntOrNull() }
        ids.firstOrNull { id -> meals.any { it.i("id") == id } && !owns(q.user, id) } ?: fail("暂无可购买的课程")
    }

    // ---- coupons ----
    fun coupon(q: Req) = find(q.u.coupons, "优惠券") { it.id == q.i("couponDetailId") }
    on("/myCouponList") { q ->
        q.u.coupons.filter { c -> (q.io("type") == null || c.tpl.i("ctype") == q.io("type")) &&
            when (q.io("state")) { null -> c.shownState != 3; 3, 4 -> c.shownState != 1; else -> c.shownState == q.io("state") } }
            .map { couponOut(it) }
    }
    on("/receiveCoupon") { q -> grant(q.u, find(couponTpls, "兑换码") { it.s("code").equals(q.s("code").trim(), true) }); null }
    on("/mealInfoForCoupon") { q ->
        val t = coupon(q).tpl
        t.pick("chooesNum", "name", "remark", "bannerPic") + ("mealGroupList" to t.ints("mealGroupIds").map { gid ->
            val (m, g) = groupOf(gid)
            mapOf("id" to gid, "name" to "${m.s("name")} ${g.s("name")}", "ismust" to (gid in t.ints("mustGroupIds")))
        })
    }
    on("/useCoupon") { q ->
        val u = q.u
        val c = coupon(q)
        if (c.tpl.i("ctype") != 2 || c.shownState != 1) fail("该优惠券不可兑换")
        // The app sends only the free picks; the required groups come with the coupon.
        val must = c.tpl.ints("mustGroupIds")
        val picks = q.s("mealGroupIds").split(',').mapNotNull { it.trim().toIntOrNull() }.distinct()
        val ids = must + picks
        if (picks.isEmpty() && must.isEmpty() || picks.any { it !in c.tpl.ints("mealGroupIds") || it in must } ||
            (c.tpl.i("chooesNum") > 0 && picks.size != c.tpl.i("chooesNum"))) fail("请按要求选择课程")
        if (ids.any { owns(u, groupOf(it).first.i("id")) }) fail("您已拥有所选课程")
        c.state = 3
        ids.map { groupOf(it) }.forEach { (m, g) ->
            finish(Order("C${now()}${nextId()}", u, m, g, BigDecimal.ZERO, null, c, "coupon").also { u.orders += it })
        }
        null
    }

    // ---- orders and messages: OrderRepository / MessageRepository have no URLs in the code; these paths are ours ----
    fun order(q: Req) = find(q.u.orders, "订单") { it.no == q.s("orderNo") }
    on("/orderList") { q -> q.u.orders.filter { q.io("state") == null || it.state == q.io("state") }.reversed().map { orderOut(it) } }
    on("/orderInfo") { orderOut(order(it)) }
    on("/cancelOrder") { q ->
        val o = order(q)
        if (o.state != 0) fail("订单不可取消")
        o.state = 2
        o.coupon?.state = 1
        null
    }
    on("/commentOrder") { q ->
        val o = order(q)
        if (o.state != 1 || o.commented) fail("订单不可评价")
        val comments = o.meal.getAsJsonArray("comments") ?: com.google.gson.JsonArray().also { o.meal.add("comments", it) }
        comments.add(com.google.gson.Gson().toJsonTree(mapOf("nickname" to q.u.nickname, "imageUrl" to q.u.imageUrl,
            "createtime" to time(now(), "yyyy-MM-dd"), "content" to q.s("content"))))
        o.commented = true
        null
    }
    on("/payOrder") { q -> order(q).also { if (it.state != 0) fail("订单无需支付") }.let { payInfo(it) } }
    on("/orderCoupons") { q -> q.u.coupons.filter { it.tpl.i("ctype") == 1 }.map { couponOut(it, q.i("mealGroupId")) }.sortedByDescending { it["canUse"] as Boolean } }
    on("/createOrder") { q ->
        val u = q.u
        val (m, g) = groupOf(q.i("mealGroupId"))
        if (owns(u, m.i("id"))) fail("您已购买该课程")
        val fee = BigDecimal(g.s("currentFee"))
        if (q.s("price").toBigDecimalOrNull()?.compareTo(fee) != 0) fail("价格已变动，请刷新后重试")
        val addr = q.io("addressId")?.takeIf { it != 0 }?.let { id -> find(u.addresses, "地址") { it["id"] == id } }
        if (addr == null && m.s("sendBookName").isNotEmpty()) fail("请填写邮寄地址")
        val c = q.io("couponDetailId")?.let { id -> find(u.coupons, "优惠券") { it.id == id } }
        if (c != null && couponOut(c, g.i("id"))["canUse"] != true) fail("该优惠券不可用")
        val payable = (fee - (c?.tpl?.s("reduce")?.toBigDecimal() ?: BigDecimal.ZERO)).max(BigDecimal.ZERO)
        // Any payType that does not contain wx or wechat, ignoring case, becomes alipay, including
        // an empty one.
        val type = if (q.s("payType").contains(Regex("wx|wechat", RegexOption.IGNORE_CASE))) "wechatpay" else "alipay"
        val o = Order("${now()}${nextId()}", u, m, g, payable, addr, c, type).also { u.orders += it }
        c?.state = 3
        // Only a zero payable, for example a currentFee of 30 with a coupon whose reduce is 50
        // (clamped to 0), finishes here. A non-zero order stays at state 0, and payOrder only
        // hands back the stub payInfo for it.
        if (payable.signum() == 0) finish(o)
        payInfo(o)
    }
    on("/lastAgreement") { q -> q.u.takeIf { it.idNumber.isNotEmpty() }?.let { mapOf("IDNumber" to it.idNumber, "username" to it.idName) } }
    on("/signAgreement") { q ->
        val o = order(q)
        if (o.state != 1) fail("订单未完成")
        val id = nonBlank(q, "idNumber", "身份证号")
        if (!Regex("\\d{15}|\\d{17}[\\dXx]").matches(id)) fail("身份证号格式不正确")
        o.idName = nonBlank(q, "name", "姓名")
        o.idNumber = id
        q.u.idName = o.idName
        q.u.idNumber = id
        null
    }
    on("/messageList") { it.u.messages.reversed() }
    on("/unreadCount") { q -> q.u.messages.count { it["isRead"] == false } }
    on("/clearUnread") { q -> q.u.messages.forEach { it["isRead"] = true }; null }
    return r
}
