// 远程 Web 服务的替身（stand-in）：仅供示例与手工试用，JDK 自带 com.sun.net.httpserver。
// 启动：java stubs/jw_server.java PORT FOLDER，监听 127.0.0.1。
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class jw_server {

    private static final Set<String> TOKENS = Collections.synchronizedSet(new HashSet<>());
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static volatile String table = "{}";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Files.createDirectories(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // 发放新的随机 token
        server.createContext("/token", ex -> {
            String token = UUID.randomUUID().toString();
            TOKENS.add(token);
            send(ex, 200, "{\"id\":\"" + token + "\"}");
        });
        // POST 保存表格 JSON；GET 凭 token 与 appID 取回
        server.createContext("/table", ex -> {
            if ("POST".equals(ex.getRequestMethod())) {
                table = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(ex, 200, table);
                return;
            }
            String appId = ex.getRequestHeaders().getFirst("appID");
            if (TOKENS.contains(ex.getRequestHeaders().getFirst("auth-token")) && appId != null && !appId.isEmpty()) {
                send(ex, 200, table);
            } else {
                send(ex, 401, "{\"error\":\"token 或 appID 无效\"}");
            }
        });
        // 保存多表单中的每个文件，返回其地址
        server.createContext("/upload", ex -> {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            StringBuilder atts = new StringBuilder();
            for (String part : body.split(Pattern.quote(boundary))) {
                Matcher m = FILE_NAME.matcher(part);
                int start = part.indexOf("\r\n\r\n");
                if (!m.find() || start < 0 || m.start() > start) {
                    continue;
                }
                String name = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                name = Paths.get(name).getFileName().toString();
                byte[] content = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                Files.write(folder.resolve(name), content);
                atts.append(atts.length() == 0 ? "" : ",")
                        .append("{\"fileUrl\":\"http://127.0.0.1:").append(port).append("/files/").append(name).append("\"}");
            }
            send(ex, 200, "{\"atts\":[" + atts + "]}");
        });
        // 取回已上传的文件
        server.createContext("/files/", ex -> {
            Path file = folder.resolve(Paths.get(ex.getRequestURI().getPath().substring(7)).getFileName());
            if (Files.isRegularFile(file)) {
                byte[] bytes = Files.readAllBytes(file);
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
                ex.close();
            } else {
                send(ex, 404, "{\"error\":\"文件不存在\"}");
            }
        });
        server.start();
        System.out.println("jw_server 已启动：http://127.0.0.1:" + port);
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
