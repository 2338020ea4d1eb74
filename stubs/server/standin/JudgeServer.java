/*
 * Stand-in for the sign-in ("judge") server, which these machines do not have.
 * GET /judgeserver/judge?cmd=l|r|c&usr=&pwd=[&topd=]: registers accounts (r), checks log-ins (l) and
 * changes passwords (c), kept in memory. The reply is the layout Constants.JudgeTask reads:
 * short (ignored), byte result code, 32 UTF-16 chars (a token the client hands on in its log-in).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JudgeServer implements HttpHandler {

    /** User name to password. */
    final Map<String, String> accounts = new ConcurrentHashMap<>();

    /** User name to the token of the last successful answer (a log-in, or a password change after it). */
    final Map<String, String> tokens = new ConcurrentHashMap<>();

    public void handle(HttpExchange ex) throws IOException {
        // The client asks through the operator's WAP gateway (X-Online-Host) and directly at once and
        // takes the first answer. Here, as on a phone without that gateway, only the direct request is
        // answered, so a register or password change is not done twice.
        if (ex.getRequestHeaders().containsKey("X-Online-Host")) {
            ex.sendResponseHeaders(502, -1);
            ex.close();
            return;
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String cmd = q.getOrDefault("cmd", "");
        int code = answer(cmd, q.getOrDefault("usr", ""), q.getOrDefault("pwd", ""), q.get("topd"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(67);
        out.writeByte(code);
        String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + "0000000000000000";
        token = token.substring(0, 16) + token.substring(0, 16);
        out.writeChars(token);
        if (code == 1) {
            tokens.put(q.getOrDefault("usr", ""), token);
        }
        byte[] body = bytes.toByteArray();
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The result codes of Constants.JudgeTask's result table. */
    int answer(String cmd, String usr, String pwd, String newPwd) {
        switch (cmd) {
            case "r":
                if (!validLength(usr) || !validLength(pwd)) {
                    return 5;
                }
                if (!alnum(usr) || !alnum(pwd)) {
                    return 6;
                }
                return accounts.putIfAbsent(usr, pwd) == null ? 1 : 4;
            case "l":
                if (!validLength(usr) || !validLength(pwd)) {
                    return 5;
                }
                if (!alnum(usr) || !alnum(pwd)) {
                    return 6;
                }
                if (!accounts.containsKey(usr)) {
                    return 3;
                }
                return accounts.get(usr).equals(pwd) ? 1 : 2;
            case "c":
                if (!accounts.containsKey(usr)) {
                    return 3;
                }
                if (!accounts.get(usr).equals(pwd)) {
                    return 7;
                }
                if (newPwd == null || !validLength(newPwd)) {
                    return 5;
                }
                if (!alnum(newPwd)) {
                    return 6;
                }
                accounts.put(usr, newPwd);
                return 1;
            default:
                return 0;
        }
    }

    boolean checks(String usr, String pwd) {
        return pwd.equals(accounts.get(usr));
    }

    /** Whether token is the one the last successful answer to usr carried (the client hands it on). */
    boolean issued(String usr, String token) {
        return token.equals(tokens.get(usr));
    }

    private static boolean validLength(String s) {
        return s.length() >= 6 && s.length() <= 16;
    }

    private static boolean alnum(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9')) {
                return false;
            }
        }
        return true;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1),
                        java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
