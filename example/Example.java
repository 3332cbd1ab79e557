// jw_for_http 示例：java -cp … example/Example.java BASE_URL XML_FILE FILE...
import com.jw.httpclient_request.jw_for_http;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Example {

    /**
     * Expects args[0] to be the service base URL, args[1] a UTF-8 XML file of table data, and any
     * further args attachment paths.
     */
    public static void main(String[] args) throws Exception {
        String base = args[0];
        // 获取 token
        String token = jw_for_http.jw_getToken(base + "/token");
        // 发送表格 JSON 并打印回复
        String xml = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        // Try-with-resources closes the response stream once its bytes have been printed.
        try (InputStream in = jw_for_http.jw_json_getResponce(base + "/table", xml, "TableList")) {
            System.out.println("保存的表格：" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // 凭 token 读回
        System.out.println("读回的表格：" + jw_for_http.getResponce(base + "/table", "example", token));
        // 以原文件名上传附件
        StringBuilder paths = new StringBuilder();
        StringBuilder names = new StringBuilder();
        // Joins absolute paths and bare file names with "<>", with no separator before the first;
        // e.g. args x/a.txt y/b.bin give the names "a.txt<>b.bin". With no attachment args both
        // strings stay empty.
        for (int i = 2; i < args.length; i++) {
            String sep = i == 2 ? "" : "<>";
            paths.append(sep).append(new File(args[i]).getAbsolutePath());
            names.append(sep).append(new File(args[i]).getName());
        }
        System.out.println("附件地址：" + jw_for_http.jw_att_getResponce(base + "/upload", paths.toString(), names.toString()));
    }
}
