/*
 * Stand-in for the service gateway: Gateway <agconnect-services.json> listens on 127.0.0.1 at the
 * port of its agcgw/url, gives tokens for its client and keeps mappings uploaded with them.
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.nio.file.Files
import java.util.zip.ZipInputStream

class Gateway {

    final File folder = Files.createTempDirectory('mappings').toFile()
    final Set<String> tokens = ([] as Set).asSynchronized()
    final HttpServer server

    static void main(String[] args) {
        new Gateway(new File(args[0]))
    }

    Gateway(File json) {
        def config = new JsonSlurper().parse(json)
        server = HttpServer.create(new InetSocketAddress('127.0.0.1', new URL(config.agcgw.url).port), 0)
        server.createContext('/oauth/token') { HttpExchange exchange ->
            def client = new JsonSlurper().parse(exchange.requestBody)
            String token = UUID.randomUUID()
            boolean known = [client.client_id, client.client_secret] == [config.client.client_id, config.client.client_secret]
            answer(exchange, known && tokens.add(token) ? 200 : 401, [access_token: known ? token : null])
        }
        server.createContext('/mapping/upload') { HttpExchange exchange ->
            byte[] zip = exchange.requestBody.bytes
            Map query = exchange.requestURI.query.tokenize('&')*.split('=').collectEntries { [it[0], URLDecoder.decode(it[1], 'UTF-8')] }
            String code = !tokens.contains(exchange.requestHeaders.getFirst('Authorization')?.minus('Bearer ')) ? '401'
                    : new ZipInputStream(new ByteArrayInputStream(zip)).nextEntry == null ? '400' : '0'
            if (code == '0') {
                File file = new File(folder, "${query.appId}-${query.version}.zip")
                file.bytes = zip
                println "Gateway: app ${query.appId}, version ${query.version}, ${zip.length} bytes in ${file}"
            }
            answer(exchange, 200, [result_code: code])
        }
        server.start()
        println "Gateway on ${config.agcgw.url}, keeping mappings in ${folder}"
    }

    static void answer(HttpExchange exchange, int status, Map body) {
        byte[] bytes = JsonOutput.toJson(body).bytes
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.responseBody.withStream { it.write(bytes) }
    }
}
