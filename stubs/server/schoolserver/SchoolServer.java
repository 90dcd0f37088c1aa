/*
 * Stand-in for the school's web server, which can't be had here. It serves HTTPS on this machine
 * and answers the app from its data file, stubs/server/school.json: what the app changes (marks,
 * teacher logs, the SMS queue) stays changed while it runs. The tests start it in-process; alone:
 * see the README.
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolServer {
    static final String DIR = "stubs/server/";

    public final JSONObject school;
    final HttpsServer server;
    public final Set<String> uuids = new HashSet<>();
    /** teacher id + "@" + date: the time that teacher logged in that day */
    public final Map<String, String> teacherLogs = new HashMap<>();
    /** SMS id: "out" (handed to the app) or "sent"; "queued" when absent */
    public final Map<Integer, String> smsStates = new HashMap<>();
    /** late arrivals and early pickups, each {task, id, reason, date} */
    public final List<JSONObject> marks = new ArrayList<>();
    public String smsSender;
    public int smsDoneReports;

    public SchoolServer(int port) throws Exception {
        school = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "school.json")), StandardCharsets.UTF_8));
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/test-keystore.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        SchoolServer s = new SchoolServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("School server: set ibeams_domain to localhost:" + s.port());
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = null;
        try {
            if (path.equals("/images/logo200-madrasah.png")) {
                body = Files.readAllBytes(Paths.get(DIR + "logo200-madrasah.png"));
            } else if (path.equals("/api/app-data.php")) {
                body = appData(query(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/api/") && path.endsWith(".php")) {
                JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = api(path.substring(5, path.length() - 4), req).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            body = null;
        }
        if (body == null) {
            ex.sendResponseHeaders(path.startsWith("/api/") ? 400 : 404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    static JSONObject reply(String type, Object data) throws JSONException {
        return new JSONObject().put("type", type).put("data", data);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    JSONArray sms() throws JSONException {
        return school.getJSONArray("sms");
    }

    JSONObject api(String endpoint, JSONObject req) throws JSONException {
        if (endpoint.equals("login")) {
            JSONObject admin = school.getJSONObject("admin");
            if (!admin.getString("username").equals(req.optString("username"))
                    || !admin.getString("password").equals(req.optString("password"))) {
                return reply("error", "Wrong user name or password.");
            }
            String uuid = UUID.randomUUID().toString();
            uuids.add(uuid);
            return reply("success", uuid);
        }
        if (!uuids.contains(req.optString("uuid"))) {
            return reply("error", "This device is not logged in. Please log in from Administration.");
        }
        switch (endpoint) {
            case "sync": return reply("success", ibeamsData());
            case "parents": return parents(req);
            case "teacher-log": return teacherLog(req);
            case "sms": return smsAction(req);
            default: return reply("error", "Unknown endpoint " + endpoint);
        }
    }

    JSONObject ibeamsData() throws JSONException {
        JSONObject classNames = school.getJSONObject("classes");
        JSONArray teachers = new JSONArray();
        JSONObject teachersOnly = new JSONObject();
        JSONArray list = school.getJSONArray("teachers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            JSONObject teacher = new JSONObject().put("id", t.getInt("id")).put("name", t.getString("name"))
                    .put("gender", t.getInt("gender")).put("email", t.getString("email"));
            teachersOnly.put("" + t.getInt("id"), teacher);
            JSONArray classes = t.getJSONArray("classes");
            for (int c = 0; c < classes.length(); c++) {
                teachers.put(new JSONObject(teacher.toString()).put("class_id", classes.getInt(c))
                        .put("class_name", classNames.getString("" + classes.getInt(c))));
            }
        }
        JSONObject classes = new JSONObject();
        JSONObject timings = new JSONObject();
        for (Iterator<String> it = classNames.keys(); it.hasNext(); ) {
            String classID = it.next();
            classes.put(classID, new JSONObject());
            JSONObject days = new JSONObject();
            for (int day = 0; day < 7; day++) {
                days.put("" + day, school.getJSONObject("class_timings").getJSONArray(classID));
            }
            timings.put(classID, days);
        }
        JSONArray students = school.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            JSONObject s = students.getJSONObject(i);
            classes.getJSONObject("" + s.getInt("class")).put(s.getString("id"), s.getString("name") + " " + s.getString("surname"));
        }
        return new JSONObject().put("teachers", teachers).put("teachers_only", teachersOnly)
                .put("classes", classes).put("class_timings", timings);
    }

    JSONObject student(JSONObject s) throws JSONException {
        return new JSONObject().put("student_id", s.getString("id")).put("student_name", s.getString("name"))
                .put("student_surname", s.getString("surname"))
                .put("classes", school.getJSONObject("classes").getString("" + s.getInt("class")));
    }

    JSONObject parents(JSONObject req) throws JSONException {
        String id = req.optString("id");
        JSONArray students = school.getJSONArray("students");
        JSONArray found = new JSONArray();
        for (int i = 0; i < students.length(); i++) {
            JSONObject s = students.getJSONObject(i);
            if (req.getString("task").equals("get-student-v2")) {
                boolean sameSurname = s.getString("surname").equalsIgnoreCase(req.optString("surname").trim());
                boolean samePostcode = s.getString("postcode").replace(" ", "")
                        .equalsIgnoreCase(req.optString("postcode").replace(" ", ""));
                if (sameSurname && ("".equals(id) ? samePostcode : s.getString("id").equals(id))) {
                    found.put(student(s));
                }
            } else if (s.getString("id").equals(id)) {
                marks.add(new JSONObject().put("task", req.getString("task")).put("id", id)
                        .put("reason", req.optString("reason")).put("date", today()));
                return reply("success", "Recorded.");
            }
        }
        if (!req.getString("task").equals("get-student-v2")) {
            return reply("error", "Student not found.");
        }
        if (found.length() == 1) {
            return reply("success", found.getJSONObject(0));
        } else if (found.length() > 1) {
            return reply("conditional", new JSONObject().put("students", found));
        }
        return reply("error", "Student not found. Please ensure the spelling is correct and student ID matches.");
    }

    JSONObject teacherLog(JSONObject req) throws JSONException {
        JSONArray teachers = school.getJSONArray("teachers");
        if ("logs".equals(req.optString("get"))) {
            JSONArray logs = new JSONArray();
            for (int i = 0; i < teachers.length(); i++) {
                int id = teachers.getJSONObject(i).getInt("id");
                String logIn = teacherLogs.get(id + "@" + today());
                logs.put(new JSONObject().put("id", id).put("log_in", logIn == null ? "" : logIn));
            }
            return reply("success", logs.toString());
        }
        String teacherID = req.getString("teacher_id");
        if (!md5(teacherID + today()).equals(req.optString("sid"))) {
            return reply("error", "Invalid request. Please check this device's date.");
        }
        if (teacherLogs.remove(teacherID + "@" + today()) != null) {
            return reply("success", "Successfully logged out.");
        }
        teacherLogs.put(teacherID + "@" + today(), new SimpleDateFormat("HH:mm").format(new Date()));
        return reply("success", "Successfully logged in.");
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject smsAction(JSONObject req) throws JSONException {
        if ("unmarkSMS".equals(req.getString("action"))) {
            smsStates.put(req.getInt("smsid"), "queued");
            return reply("success", "Unmarked.");
        }
        JSONArray queue = new JSONArray();
        for (JSONObject m : handOut(Integer.MAX_VALUE, null, null)) {
            queue.put(new JSONObject().put("id", m.getInt("id")).put("to", m.getString("to")).put("r", m.getString("r"))
                    .put("n", (m.getString("m").length() + 159) / 160).put("m", m.getString("m")).put("f", m.getString("f")));
        }
        return reply("success", queue.toString());
    }

    /** Takes at most limit queued messages, of one bulk or of the given ids when these are set, out of the queue. */
    List<JSONObject> handOut(int limit, String bulk, Set<String> ids) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < sms().length() && out.size() < limit; i++) {
            JSONObject m = sms().getJSONObject(i);
            if (smsStates.getOrDefault(m.getInt("id"), "queued").equals("queued") && (bulk == null || bulk.equals(m.getString("bulk")))
                    && (ids == null || ids.contains("" + m.getInt("id")))) {
                smsStates.put(m.getInt("id"), "out");
                out.add(m);
            }
        }
        return out;
    }

    String appData(Map<String, String> q) throws JSONException {
        if (!uuids.contains(q.get("uuid"))) {
            return reply("error", "This device is not logged in.").toString();
        }
        if (q.containsKey("regsms")) {
            smsSender = q.get("regsms");
            return "success";
        }
        if (q.containsKey("unregsms")) {
            if (!q.get("unregsms").equals(smsSender)) return reply("error", "This device is not the SMS sender.").toString();
            smsSender = null;
            return "success";
        }
        String smsq = q.getOrDefault("smsq", "");
        if (smsq.equals("2")) {
            smsDoneReports++;
            return reply("success", "Done.").toString();
        }
        if (q.containsKey("marksent")) {
            for (String id : q.get("marksent").split(",")) smsStates.put(Integer.parseInt(id), "sent");
        }
        List<JSONObject> batch;
        if (smsq.equals("1")) {
            if (!q.containsKey("limit")) return "success";
            batch = handOut(Integer.parseInt(q.get("limit")), q.get("bulk"), null);
        } else {
            batch = handOut(Integer.MAX_VALUE, null, new HashSet<>(List.of(smsq.split(","))));
        }
        JSONArray messages = new JSONArray();
        for (JSONObject m : batch) {
            messages.put(new JSONObject().put("id", m.getInt("id")).put("m", m.getString("m")).put("r", m.getString("r")));
        }
        return messages.toString();
    }
}
