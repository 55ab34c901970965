// Stand-in for the portal's web service (ws.php), which can't be had here.
// It takes the app's form-encoded POSTs and keeps registrations in memory, keyed by "correo":
//   opcion=registrar -> "-3" when the e-mail is already registered, else stores it and answers "1"
//   opcion=consultar -> "1" when the e-mail is registered, else "0"
// Run: java stubs/alertacafe/ws/ServicioWeb.java <port>
package alertacafe.ws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicioWeb {

    private final Map<String, Map<String, String>> registros = new ConcurrentHashMap<>();
    private final HttpServer servidor;

    public ServicioWeb(int puerto) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/ws.php", this::atender);
        servidor.start();
    }

    public int puerto() {
        return servidor.getAddress().getPort();
    }

    public void detener() {
        servidor.stop(0);
    }

    private void atender(HttpExchange intercambio) throws IOException {
        Map<String, String> campos = new HashMap<>();
        String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String par : cuerpo.split("&")) {
            String[] partes = par.split("=", 2);
            if (partes.length == 2) {
                campos.put(URLDecoder.decode(partes[0], StandardCharsets.UTF_8), URLDecoder.decode(partes[1], StandardCharsets.UTF_8));
            }
        }
        String correo = campos.getOrDefault("correo", "");
        String respuesta;
        int estado = 200;
        switch (campos.getOrDefault("opcion", "")) {
            case "registrar":
                respuesta = registros.putIfAbsent(correo, campos) == null ? "1" : "-3";
                break;
            case "consultar":
                respuesta = registros.containsKey(correo) ? "1" : "0";
                break;
            default:
                estado = 400;
                respuesta = "opcion desconocida";
        }
        byte[] datos = respuesta.getBytes(StandardCharsets.UTF_8);
        intercambio.sendResponseHeaders(estado, datos.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(datos);
        }
    }

    public static void main(String[] args) throws IOException {
        ServicioWeb servicio = new ServicioWeb(Integer.parseInt(args[0]));
        System.out.println("ws.php en http://127.0.0.1:" + servicio.puerto() + "/ws.php");
    }
}
