/*
 * Runs in the background for each intent it receives. It sends every string extra of the intent,
 * the "opcion" key included, as a form-encoded POST to the web service, then broadcasts the
 * outcome back. The address comes from the system property alertacafe.ws and falls back to the
 * portal URL, so tests can point it at a local server. The broadcast carries the reply under
 * "resp" and the original option under "opc", whether the request succeeded, got a status other
 * than 200, or threw.
 */
package com.example.edgar.app_alertacafe;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class IntentServiceWS extends IntentService {

    public IntentServiceWS() {
        super("IntentServiceWS");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String opcion = intent.getStringExtra("opcion");
        String respuesta;
        try {
            //Los extras del intent van como campos del formulario
            StringBuilder datos = new StringBuilder();
            Bundle extras = intent.getExtras();
            for (String campo : extras.keySet()) {
                if (datos.length() > 0) datos.append('&');
                datos.append(URLEncoder.encode(campo, "UTF-8")).append('=')
                        .append(URLEncoder.encode(extras.getString(campo), "UTF-8"));
            }

            URL url = new URL(System.getProperty("alertacafe.ws", "https://portal.example/ws.php"));
            HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
            conexion.setRequestMethod("POST");
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream salida = conexion.getOutputStream();
            salida.write(datos.toString().getBytes("UTF-8"));
            salida.close();

            int codigo = conexion.getResponseCode();
            if (codigo != HttpURLConnection.HTTP_OK) {
                respuesta = "Error HTTP " + codigo;
            } else {
                InputStream entrada = conexion.getInputStream();
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token. An empty body has no token, hence the empty-string fallback.
                Scanner lector = new Scanner(entrada, "UTF-8").useDelimiter("\\A");
                respuesta = lector.hasNext() ? lector.next().trim() : "";
                entrada.close();
            }
            conexion.disconnect();
        } catch (Exception e) {
            // Any failure, such as a refused connection, becomes the exception's text as the
            // reply, so the broadcast below is still sent.
            respuesta = String.valueOf(e);
        }

        //Avisar a la actividad con la respuesta del servicio web
        Intent fin = new Intent("net.sgoliver.intent.action.FIN");
        fin.putExtra("resp", respuesta);
        fin.putExtra("opc", opcion);
        sendBroadcast(fin);
    }
}
