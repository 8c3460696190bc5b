/*
 * Stand-in for the app's backend (the "server/..." API that BaseClient calls) and for its update
 * server (AppConfig.BaseURL, the update check and the build download). A small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver) that works from the data in stubs/server/data.json and
 * from the requests it gets.
 */
package com.iflytek.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

	/** 数据文件，相对于项目根目录（Maven 与 README 的命令都在那里运行） */
	static final String DATA_FILE = "stubs/server/data.json";
	/** 每个学生最多考试次数（与 MainPageFragment / CheckExamResult 的 3 一致） */
	static final int MAX_ATTEMPTS = 3;

	private static StubServer instance;

	private final HttpServer http;
	private final int port;
	private final Gson gson = new Gson();
	private final Random random = new Random();

	// ---- 状态：每次 start() 从 data.json 重新载入 ----
	private Data data;
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	/** 收到的后台接口地址（含查询串），供测试查看 */
	public final List<String> requested = new ArrayList<String>();
	private final Map<String, Object[]> canned = new HashMap<String, Object[]>();

	// ---- data.json 的结构 ----
	static class Phase { String id; String name; }
	static class AreaRow { String id; String areaName; String pareaId; }
	static class School { String id; String schoolName; String areaId; List<String> phases; }
	static class ClassRow { String id; String schoolId; String grade; String className; }
	static class User {
		String id; String username; String password; String realname; String sex;
		String mobile; String email; String schoolId; String classId; String faceNo; String voiceNo;
	}
	static class Result { String username; String testpageId; String createTime; int testScore; int testType; }
	static class Question { String text; List<String> choices; String answer; int score; }
	static class Paper { String code; String title; int longTime; List<Question> questions; }
	static class Build { int versioncode; String version; String updateinfo; String updatedetail; String file; String content; int repeat; }
	static class Data {
		List<Phase> phases; List<AreaRow> areas; List<School> schools; List<ClassRow> classes;
		List<User> users; List<Result> results; List<Paper> papers; Build latest;
	}

	private StubServer(int port) throws IOException {
		this.port = port;
		// 另一个 Robolectric 沙箱留下的服务器先停掉，端口交给这个
		Object old = System.getProperties().get("stub.server");
		if (old instanceof HttpServer) {
			((HttpServer) old).stop(0);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/server/", this::api);
		http.createContext("/update/get_version.php", this::versionCheck);
		http.createContext("/update/download/", this::download);
		http.createContext("/quality/paper/", this::paperZip);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		System.getProperties().put("stub.server", http);
	}

	/** 首次调用时启动服务器；每次调用都从 data.json 重置全部状态 */
	public static synchronized StubServer start() {
		if (instance == null || System.getProperties().get("stub.server") != instance.http) {
			try {
				instance = new StubServer(portOf(System.getProperty("ilaw.api.url", "http://127.0.0.1:18765/")));
			} catch (IOException e) {
				throw new IllegalStateException("stub server cannot start", e);
			}
		}
		instance.reset();
		return instance;
	}

	public String url() {
		return "http://127.0.0.1:" + port + "/";
	}

	public synchronized void setLatestVersionCode(int versionCode) {
		data.latest.versioncode = versionCode;
	}

	/** 测试用：server/{path} 改为回复给定的状态与正文（3xx 时正文作 Location），reset 时清除 */
	public synchronized void cannedReply(String path, int code, String body) {
		canned.put(path, new Object[] { code, body });
	}

	public void stop() {
		synchronized (StubServer.class) {
			http.stop(0);
			if (instance == this) {
				instance = null;
			}
		}
	}

	/** 单独运行：端口取自参数，或 ilaw.api.url，默认 18765；一直运行到进程被结束 */
	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			System.setProperty("ilaw.api.url", "http://127.0.0.1:" + Integer.parseInt(args[0]) + "/");
		}
		StubServer server = start();
		System.out.println("stub server at " + server.url() + " (update check: " + server.url() + "update/get_version.php)");
		new CountDownLatch(1).await();
	}

	static int portOf(String url) {
		int p = URI.create(url).getPort();
		return p > 0 ? p : 80;
	}

	private synchronized void reset() {
		try (Reader r = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
			data = gson.fromJson(r, Data.class);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + DATA_FILE, e);
		}
		sessions.clear();
		codes.clear();
		requested.clear();
		canned.clear();
	}

	// =================================================================================
	// 后台接口：server/...，GET 带查询参数或 POST 表单，回复 {status, message, data}
	// =================================================================================

	private void api(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/server/".length());
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		Object reply;
		synchronized (this) {
			requested.add(ex.getRequestURI().toString());
			Object[] c = canned.get(path);
			if (c != null) {
				if ((Integer) c[0] / 100 == 3) {
					ex.getResponseHeaders().set("Location", (String) c[1]);
				}
				send(ex, (Integer) c[0], "application/json;charset=utf-8", ((String) c[1]).getBytes(StandardCharsets.UTF_8));
				return;
			}
			switch (path) {
			case "common/queryOwnphase": reply = queryOwnphase(); break;
			case "common/queryArea": reply = queryArea(q); break;
			case "common/querySchool": reply = querySchool(q); break;
			case "common/queryClass": reply = queryClass(q); break;
			case "user/genValidCode": reply = genValidCode(q); break;
			case "user/regStudent": reply = regStudent(q); break;
			case "user/login": reply = login(q); break;
			case "user/extLogin": reply = extLogin(q); break;
			case "user/findUser": reply = findUser(q); break;
			case "user/logout": reply = logout(q); break;
			case "user/editUserPwd": reply = editUserPwd(q); break;
			case "user/editUserExt": reply = editUserExt(q); break;
			case "quality/findRandomQualityCode": reply = findRandomQualityCode(q); break;
			case "quality/saveQualityResult": reply = saveQualityResult(q); break;
			case "quality/queryQualityResult": reply = queryQualityResult(q); break;
			default:
				send(ex, 404, "application/json;charset=utf-8", gson.toJson(fail("接口不存在：" + path)).getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		send(ex, 200, "application/json;charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, Object> ok(Object data) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", "SUCCESS");
		m.put("message", "");
		m.put("data", data);
		return m;
	}

	private static Map<String, Object> fail(String message) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", "FAIL");
		m.put("message", message);
		return m;
	}

	private Object queryOwnphase() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Phase p : data.phases) {
			Map<String, String> one = new LinkedHashMap<String, String>();
			one.put(p.id, p.name);
			list.add(one);
		}
		return ok(list);
	}

	private Object queryArea(Map<String, String> q) {
		String parent = value(q, "pareaId");
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (AreaRow a : data.areas) {
			if (parent.equals(a.pareaId == null ? "" : a.pareaId)) {
				Map<String, String> one = new LinkedHashMap<String, String>();
				one.put("id", a.id);
				one.put("areaName", a.areaName);
				list.add(one);
			}
		}
		return ok(list);
	}

	private Object querySchool(Map<String, String> q) {
		String phase = value(q, "ownphase");
		String area = value(q, "areaId");
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (School s : data.schools) {
			if (s.areaId.equals(area) && s.phases.contains(phase)) {
				Map<String, String> one = new LinkedHashMap<String, String>();
				one.put("id", s.id);
				one.put("schoolName", s.schoolName);
				list.add(one);
			}
		}
		return ok(list);
	}

	private Object queryClass(Map<String, String> q) {
		String school = value(q, "schoolId");
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (ClassRow c : data.classes) {
			if (c.schoolId.equals(school)) {
				list.add(classJson(c));
			}
		}
		return ok(list);
	}

	private Object genValidCode(Map<String, String> q) {
		String username = value(q, "username");
		if (username.isEmpty()) {
			return fail("请输入用户名");
		}
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(username, code);
		return ok(code);
	}

	private Object regStudent(Map<String, String> q) {
		String username = value(q, "username");
		String password = value(q, "password");
		String realname = value(q, "realname");
		if (username.isEmpty() || password.isEmpty() || realname.isEmpty()) {
			return fail("用户名、密码和真实姓名不能为空");
		}
		if (user(username) != null) {
			return fail("用户名已存在");
		}
		String code = codes.get(username);
		if (code == null || !code.equals(value(q, "validcode"))) {
			return fail("验证码错误");
		}
		School school = school(value(q, "schoolId"));
		if (school == null) {
			return fail("学校不存在");
		}
		ClassRow cls = classRow(value(q, "classId"));
		if (cls == null || !cls.schoolId.equals(school.id)) {
			return fail("班级不存在");
		}
		User u = new User();
		long id = 0;
		for (User o : data.users) {
			id = Math.max(id, Long.parseLong(o.id));
		}
		u.id = String.valueOf(id + 1);
		u.username = username;
		u.password = password;
		u.realname = realname;
		u.sex = value(q, "sex");
		u.mobile = value(q, "mobile");
		u.email = "";
		u.schoolId = school.id;
		u.classId = cls.id;
		u.faceNo = "";
		u.voiceNo = "";
		data.users.add(u);
		codes.remove(username);
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("id", u.id);
		d.put("username", u.username);
		return ok(d);
	}

	private Object login(Map<String, String> q) {
		User u = user(value(q, "username"));
		if (u == null || !u.password.equals(value(q, "password"))) {
			return fail("用户名或密码错误");
		}
		return ok(loginData(u, newSession(u)));
	}

	private Object extLogin(Map<String, String> q) {
		User u = user(value(q, "username"));
		String extno = value(q, "extno");
		if (u == null) {
			return fail("用户不存在");
		}
		if (extno.isEmpty() || isEmpty(u.faceNo) || !u.faceNo.equals(extno)) {
			return fail("人脸信息不匹配");
		}
		return ok(loginData(u, newSession(u)));
	}

	private Object findUser(Map<String, String> q) {
		User u = sessionUser(q);
		if (u == null) {
			return fail("登录已失效，请重新登录");
		}
		return ok(userInfo(u));
	}

	private Object logout(Map<String, String> q) {
		if (sessionUser(q) == null) {
			return fail("登录已失效，请重新登录");
		}
		sessions.remove(value(q, "sessionId"));
		return ok(null);
	}

	private Object editUserPwd(Map<String, String> q) {
		User u = sessionUser(q);
		if (u == null) {
			return fail("登录已失效，请重新登录");
		}
		if (!u.password.equals(value(q, "password"))) {
			return fail("原密码错误");
		}
		String np = value(q, "newpassword");
		if (np.isEmpty()) {
			return fail("新密码不能为空");
		}
		u.password = np;
		return ok(null);
	}

	private Object editUserExt(Map<String, String> q) {
		User u = sessionUser(q);
		if (u == null) {
			return fail("登录已失效，请重新登录");
		}
		String voiceno = value(q, "voiceno");
		String faceno = value(q, "faceno");
		if (voiceno.isEmpty() && faceno.isEmpty()) {
			return fail("没有要保存的人脸或声纹信息");
		}
		if (!voiceno.isEmpty()) {
			u.voiceNo = voiceno;
		}
		if (!faceno.isEmpty()) {
			u.faceNo = faceno;
		}
		return ok(loginData(u, value(q, "sessionId")));
	}

	private Object findRandomQualityCode(Map<String, String> q) {
		User u = sessionUser(q);
		if (u == null) {
			return fail("登录已失效，请重新登录");
		}
		List<Result> done = results(u, null);
		if (done.size() >= MAX_ATTEMPTS) {
			return fail("您已完成全部" + MAX_ATTEMPTS + "次考试");
		}
		// 优先抽取该学生还没有做过的试卷
		Set<String> taken = new HashSet<String>();
		for (Result r : done) {
			taken.add(r.testpageId);
		}
		List<Paper> choice = new ArrayList<Paper>();
		for (Paper p : data.papers) {
			if (!taken.contains(p.code)) {
				choice.add(p);
			}
		}
		if (choice.isEmpty()) {
			choice.addAll(data.papers);
		}
		Paper p = choice.get(random.nextInt(choice.size()));
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("longTime", p.longTime);
		d.put("host", url() + "quality/paper/" + p.code + ".zip");
		d.put("code", p.code);
		d.put("ans", answerKey(p));
		return ok(d);
	}

	private Object saveQualityResult(Map<String, String> q) {
		User u = sessionUser(q);
		if (u == null) {
			return fail("登录已失效，请重新登录");
		}
		Paper p = paper(value(q, "testpageId"));
		if (p == null) {
			return fail("试卷不存在");
		}
		int score;
		int type;
		try {
			score = Integer.parseInt(value(q, "testScore"));
			type = Integer.parseInt(value(q, "testType"));
		} catch (NumberFormatException e) {
			return fail("成绩格式错误");
		}
		if (results(u, null).size() >= MAX_ATTEMPTS) {
			return fail("您已完成全部" + MAX_ATTEMPTS + "次考试");
		}
		Result r = new Result();
		r.username = u.username;
		r.testpageId = p.code;
		r.createTime = String.valueOf(System.currentTimeMillis());
		r.testScore = score;
		r.testType = type;
		data.results.add(r);
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("testCount", results(u, null).size());
		d.put("score", score);
		return ok(d);
	}

	private Object queryQualityResult(Map<String, String> q) {
		User u = sessionUser(q);
		if (u == null) {
			return fail("登录已失效，请重新登录");
		}
		String type = value(q, "testType");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Result r : results(u, type.isEmpty() ? null : type)) {
			Map<String, Object> one = new LinkedHashMap<String, Object>();
			one.put("testpageId", r.testpageId);
			one.put("createTime", r.createTime);
			one.put("testScore", r.testScore);
			one.put("testType", r.testType);
			list.add(one);
		}
		return ok(list);
	}

	// ---- 回复结构 ----

	/** Login.data 的结构 */
	private Map<String, Object> loginData(User u, String sessionId) {
		ClassRow c = classRow(u.classId);
		School s = school(u.schoolId);
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("sessionId", sessionId);
		d.put("testCount", results(u, null).size());
		d.put("grade", c == null ? "" : c.grade);
		d.put("schoolName", s == null ? "" : s.schoolName);
		d.put("className", c == null ? "" : c.className);
		d.put("user", userInfo(u));
		return d;
	}

	/** UserInfoModel 的结构 */
	private Map<String, Object> userInfo(User u) {
		ClassRow c = classRow(u.classId);
		School s = school(u.schoolId);
		List<Result> done = results(u, null);
		Map<String, Object> inner = new LinkedHashMap<String, Object>();
		inner.put("id", u.id);
		inner.put("userName", u.realname);
		inner.put("email", u.email);
		inner.put("mobile", u.mobile);
		inner.put("gender", u.sex);
		inner.put("className", c == null ? "" : c.className);
		inner.put("schoolName", s == null ? "" : s.schoolName);
		inner.put("testCount", done.size());
		inner.put("score", done.isEmpty() ? 0 : done.get(done.size() - 1).testScore);
		inner.put("grade", c == null ? "" : c.grade);
		inner.put("faceNo", u.faceNo);
		inner.put("voiceNo", u.voiceNo);
		inner.put("loginName", u.username);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("logined", true);
		m.put("registered", !isEmpty(u.faceNo) && !isEmpty(u.voiceNo));
		m.put("username", u.username);
		m.put("faceNo", u.faceNo);
		m.put("voiceNo", u.voiceNo);
		m.put("user", inner);
		return m;
	}

	private static Map<String, String> classJson(ClassRow c) {
		Map<String, String> one = new LinkedHashMap<String, String>();
		one.put("id", c.id);
		one.put("className", c.className);
		one.put("grade", c.grade);
		one.put("schoolId", c.schoolId);
		return one;
	}

	/** 答案：按题目顺序，逗号分隔的选项字母，如 "B,C,C,B,A" */
	private static String answerKey(Paper p) {
		StringBuilder sb = new StringBuilder();
		for (Question qu : p.questions) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(qu.answer);
		}
		return sb.toString();
	}

	// ---- 查找 ----

	private String newSession(User u) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, u.username);
		return sid;
	}

	private User sessionUser(Map<String, String> q) {
		String name = sessions.get(value(q, "sessionId"));
		return name == null ? null : user(name);
	}

	private User user(String username) {
		for (User u : data.users) {
			if (u.username.equals(username)) {
				return u;
			}
		}
		return null;
	}

	private School school(String id) {
		for (School s : data.schools) {
			if (s.id.equals(id)) {
				return s;
			}
		}
		return null;
	}

	private ClassRow classRow(String id) {
		for (ClassRow c : data.classes) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	private Paper paper(String code) {
		for (Paper p : data.papers) {
			if (p.code.equals(code)) {
				return p;
			}
		}
		return null;
	}

	/** 该学生的成绩，按时间先后；type 为 null 时不按类型筛选 */
	private List<Result> results(User u, String type) {
		List<Result> list = new ArrayList<Result>();
		for (Result r : data.results) {
			if (r.username.equals(u.username) && (type == null || String.valueOf(r.testType).equals(type))) {
				list.add(r);
			}
		}
		list.sort((a, b) -> Long.compare(Long.parseLong(a.createTime), Long.parseLong(b.createTime)));
		return list;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String value(Map<String, String> q, String key) {
		String v = q.get(key);
		return v == null ? "" : v.trim();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return q;
	}

	// =================================================================================
	// 试卷压缩包：/quality/paper/{code}.zip，内含 paper.json（不含答案）
	// =================================================================================

	private void paperZip(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/quality/paper/".length());
		Paper p;
		synchronized (this) {
			p = name.endsWith(".zip") ? paper(name.substring(0, name.length() - 4)) : null;
		}
		if (p == null) {
			send(ex, 404, "text/plain;charset=utf-8", ("no paper " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, Object> paper = new LinkedHashMap<String, Object>();
		paper.put("code", p.code);
		paper.put("title", p.title);
		paper.put("longTime", p.longTime);
		int total = 0;
		List<Map<String, Object>> qs = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < p.questions.size(); i++) {
			Question qu = p.questions.get(i);
			List<Map<String, String>> choices = new ArrayList<Map<String, String>>();
			for (int c = 0; c < qu.choices.size(); c++) {
				Map<String, String> ch = new LinkedHashMap<String, String>();
				ch.put("key", String.valueOf((char) ('A' + c)));
				ch.put("text", qu.choices.get(c));
				choices.add(ch);
			}
			Map<String, Object> one = new LinkedHashMap<String, Object>();
			one.put("no", i + 1);
			one.put("text", qu.text);
			one.put("score", qu.score);
			one.put("choices", choices);
			qs.add(one);
			total += qu.score;
		}
		paper.put("total", total);
		paper.put("questions", qs);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bos)) {
			zip.putNextEntry(new ZipEntry("paper.json"));
			zip.write(gson.toJson(paper).getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		send(ex, 200, "application/zip", bos.toByteArray());
	}

	// =================================================================================
	// 升级检查：POST /update/get_version.php?version=1，请求与回复都用 zlib deflate 编码
	// =================================================================================

	private void versionCheck(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (!"POST".equals(ex.getRequestMethod()) || !"1".equals(q.get("version"))) {
			send(ex, 400, "text/plain", "POST ?version=1 expected".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int clientCode;
		try {
			String body = new String(inflate(ex.getRequestBody().readAllBytes()), StandardCharsets.UTF_8);
			JsonObject header = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("header");
			clientCode = Integer.parseInt(header.get("versioncode").getAsString().trim());
		} catch (DataFormatException | RuntimeException e) {
			send(ex, 400, "text/plain", ("bad request body: " + e).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> reply = new LinkedHashMap<String, String>();
		synchronized (this) {
			Build b = data.latest;
			if (b.versioncode > clientCode) {
				reply.put("needupdate", "1");
				reply.put("updateinfo", b.updateinfo);
				reply.put("updatedetail", b.updatedetail);
				reply.put("version", b.version);
				reply.put("versioncode", String.valueOf(b.versioncode));
				reply.put("downurl", url() + "update/download/" + b.file);
			} else {
				reply.put("needupdate", "0");
			}
		}
		send(ex, 200, "application/octet-stream", deflate(gson.toJson(reply).getBytes(StandardCharsets.UTF_8)));
	}

	static byte[] deflate(byte[] plain) {
		Deflater d = new Deflater();
		d.setInput(plain);
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) {
			out.write(buf, 0, d.deflate(buf));
		}
		d.end();
		return out.toByteArray();
	}

	static byte[] inflate(byte[] packed) throws DataFormatException {
		Inflater inf = new Inflater();
		inf.setInput(packed);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			while (!inf.finished()) {
				int n = inf.inflate(buf);
				if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
					throw new DataFormatException("truncated deflate data");
				}
				out.write(buf, 0, n);
			}
		} finally {
			inf.end();
		}
		return out.toByteArray();
	}

	// =================================================================================
	// 新版本文件下载：/update/download/{file}，带 Content-Length、ETag，支持 Range（206）
	// =================================================================================

	private void download(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/update/download/".length());
		byte[] file;
		String etag;
		synchronized (this) {
			Build b = data.latest;
			if (!name.equals(b.file)) {
				send(ex, 404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
				return;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < b.repeat; i++) {
				sb.append(b.content);
			}
			file = sb.toString().getBytes(StandardCharsets.UTF_8);
			// 文件的标识随版本号与内容而变
			etag = "\"" + b.versioncode + "-" + sha1(file).substring(0, 16) + "\"";
		}
		ex.getResponseHeaders().set("ETag", etag);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		String ifRange = ex.getRequestHeaders().getFirst("If-Range");
		int from = 0;
		int to = file.length - 1;
		int code = 200;
		if (range != null && range.startsWith("bytes=") && (ifRange == null || ifRange.equals(etag))) {
			// Only the first range of a multi-range request is served, as a single part, whereas
			// HTTP sends the requested ranges as a multipart/byteranges body.
			String spec = range.substring(6).split(",")[0].trim();
			int dash = spec.indexOf('-');
			try {
				if (dash == 0) {
					from = Math.max(0, file.length - Integer.parseInt(spec.substring(1)));
				} else {
					from = Integer.parseInt(spec.substring(0, dash));
					if (dash < spec.length() - 1) {
						to = Math.min(to, Integer.parseInt(spec.substring(dash + 1)));
					}
				}
			} catch (RuntimeException e) {
				send(ex, 400, "text/plain", ("bad range " + range).getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (from >= file.length || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
		}
		byte[] part = new byte[to - from + 1];
		System.arraycopy(file, from, part, 0, part.length);
		send(ex, code, "application/vnd.android.package-archive", part);
	}

	private static String sha1(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) {
				sb.append(String.format("%02x", x));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- HTTP ----

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
		ex.close();
	}
}
