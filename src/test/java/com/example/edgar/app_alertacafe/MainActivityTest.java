/*
 * Robolectric tests for MainActivity that drive its registration form, sign-in dialog, portal
 * WebView, downloads and Back confirmation. One local ServicioWeb runs for the whole class, and
 * the alertacafe.ws property points IntentServiceWS at it, so real HTTP requests flow from the
 * form through the service to the broadcast the activity receives. Robolectric only records
 * started services, so atenderServicio takes the started intent, runs it in place and idles the
 * main looper to deliver the broadcast. The shared preference "registro" decides whether the form
 * or the portal appears, and portal() sets it before building the activity. Registrations persist
 * on the server across tests, so the tests that reach it use distinct e-mails.
 */
package com.example.edgar.app_alertacafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import alertacafe.ws.ServicioWeb;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shared by all tests, so an address registered by one test stays registered for tests that
     * run later.
     */
    private static ServicioWeb servicioWeb;
    private static String direccion;

    @BeforeClass
    public static void iniciarServicioWeb() throws Exception {
        // Port 0 lets the system pick a free port, which puerto() then reports for the URL.
        servicioWeb = new ServicioWeb(0);
        direccion = "http://127.0.0.1:" + servicioWeb.puerto() + "/ws.php";
        // IntentServiceWS reads this property in each onHandleIntent call, so setting it here
        // sends every test's requests to the local server.
        System.setProperty("alertacafe.ws", direccion);
    }

    @AfterClass
    public static void detenerServicioWeb() {
        servicioWeb.detener();
        // Clearing it restores the default portal address for any later test class in the same
        // JVM.
        System.clearProperty("alertacafe.ws");
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("AlertaCafePref", Context.MODE_PRIVATE);
    }

    /**
     * Fills every field and presses save. The perfil and area values are spinner positions, where
     * position 0 is the prompt entry. So perfil 0 fails validation, 3 selects "Productor", and
     * area 2 selects "Fitopatología", as the later assertions show.
     */
    private static void llenarFormulario(MainActivity activity, int perfil, String correo) {
        ((TextView) activity.findViewById(R.id.editTextNombre)).setText("Ana");
        ((TextView) activity.findViewById(R.id.editTextApellidoPaterno)).setText("López");
        ((TextView) activity.findViewById(R.id.editTextApellidoMaterno)).setText("Ruiz");
        ((TextView) activity.findViewById(R.id.editTextInstitucion)).setText("INIFAP");
        ((Spinner) activity.findViewById(R.id.spinnerPerfilProfesional)).setSelection(perfil);
        ((Spinner) activity.findViewById(R.id.spinnerAreaInteres)).setSelection(2);
        ((TextView) activity.findViewById(R.id.editTextCorreo)).setText(correo);
        activity.findViewById(R.id.btnguardarRegistro).performClick();
    }

    /** Plays the phone's part: runs the service that the activity started, then delivers its broadcast. */
    private static void atenderServicio() {
        // getNextStartedService removes the intent from the queue, unlike peekNextStartedService
        // used in the checks, so each call handles one started service.
        Intent intent = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(IntentServiceWS.class, intent).create().handleIntent();
        // The service's sendBroadcast is delivered through the main looper, so idling it runs the
        // activity's receiver before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<MainActivity> portal() {
        // A stored "registro" of "1" is the state reached after a successful registration, so
        // setup() opens the portal instead of the form.
        prefs().edit().putString("registro", "1").commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    // --- the form and its checks ---

    @Test
    public void abreElFormularioConSusListas() {
        // With no stored registration the form appears, and each spinner starts on its prompt
        // entry.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner perfil = activity.findViewById(R.id.spinnerPerfilProfesional);
        Spinner area = activity.findViewById(R.id.spinnerAreaInteres);
        assertEquals(8, perfil.getAdapter().getCount());
        assertEquals("Perfil profesional:", perfil.getSelectedItem().toString());
        assertEquals(10, area.getAdapter().getCount());
        assertEquals("Área de interés:", area.getSelectedItem().toString());
    }

    @Test
    public void sinInternetMuestraSuPantalla() {
        // A null active network makes the activity show a message view as its content, so the
        // form's save button is not found.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup contenido = activity.findViewById(android.R.id.content);
        assertTrue(((TextView) contenido.getChildAt(0)).getText().toString().startsWith("Sin conexión a internet"));
        assertNull(activity.findViewById(R.id.btnguardarRegistro));
    }

    @Test
    public void elFormularioRevisaSusCamposAntesDeEnviar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pressing save on an empty form flags the first field, the name, and starts no service.
        activity.findViewById(R.id.btnguardarRegistro).performClick();
        assertEquals("Es necesario ingresar tu nombre", ((TextView) activity.findViewById(R.id.editTextNombre)).getError().toString());
        assertNull(shadowOf(app()).peekNextStartedService());

        // Perfil at position 0 is the prompt, so this check fails with a toast rather than a field
        // error.
        llenarFormulario(activity, 0, "ana@example.org");
        assertEquals("Es necesario seleccionar tu perfil profesional", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).peekNextStartedService());

        llenarFormulario(activity, 3, "ana@example.org");
        // Valid fields queue one service start whose extras are the form fields under the keys the
        // web service reads, plus opcion=registrar.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(IntentServiceWS.class.getName(), intent.getComponent().getClassName());
        assertEquals("registrar", intent.getStringExtra("opcion"));
        assertEquals("Ana", intent.getStringExtra("nombre"));
        assertEquals("López", intent.getStringExtra("app"));
        assertEquals("Ruiz", intent.getStringExtra("apm"));
        assertEquals("INIFAP", intent.getStringExtra("institucion"));
        assertEquals("Productor", intent.getStringExtra("perfil_profesional"));
        assertEquals("Fitopatología", intent.getStringExtra("area_interes"));
        assertEquals("ana@example.org", intent.getStringExtra("correo"));
        // No service has been run yet, so the progress dialog is still showing its registering
        // message.
        assertTrue(activity.pd.isShowing());
        assertEquals("Registrando", shadowOf(activity.pd).getMessage().toString());
    }

    // --- the web service: registration, sign-in, no answer ---

    @Test
    public void registraYAbreElPortalPeroNoDosVeces() {
        ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).setup();
        llenarFormulario(controlador.get(), 1, "reg@example.org");
        atenderServicio();
        assertEquals("Registrado con éxito! ", ShadowToast.getTextOfLatestToast());
        // A "1" reply is stored as the registration flag. The same activity then shows the portal
        // and leaves no receiver registered.
        assertEquals("1", prefs().getString("registro", null));
        assertNotNull(controlador.get().findViewById(R.id.webView));
        assertTrue(shadowOf(app()).getRegisteredReceivers().isEmpty());

        prefs().edit().clear().commit();
        MainActivity otra = Robolectric.buildActivity(MainActivity.class).setup().get();
        llenarFormulario(otra, 1, "reg@example.org");
        atenderServicio();
        assertEquals("El correo ya se encuentra registrado! ", ShadowToast.getTextOfLatestToast());
        assertNotNull(otra.findViewById(R.id.btnguardarRegistro));
    }

    @Test
    public void iniciaSesionPorCorreo() {
        // registered beforehand, while no screen listens for the answer
        Intent registro = new Intent(app(), IntentServiceWS.class).putExtra("opcion", "registrar").putExtra("correo", "luis@example.org");
        Robolectric.buildIntentService(IntentServiceWS.class, registro).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).setup();
        controlador.get().findViewById(R.id.btnIniciar).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText correo = dialogo.findViewById(R.id.editTextCorreoIniciar);
        // An empty address is rejected in the dialog itself, with no request sent.
        dialogo.findViewById(R.id.btniniciar_alert).performClick();
        assertEquals("Es necesario ingresar tu correo", correo.getError().toString());
        assertNull(shadowOf(app()).peekNextStartedService());

        // An unknown address makes the server answer "0", which shows the not-found toast and
        // leaves the registration form in place.
        correo.setText("nadie@example.org");
        dialogo.findViewById(R.id.btniniciar_alert).performClick();
        atenderServicio();
        assertEquals("Usuario no encontrado, Por favor realiza tu registro ", ShadowToast.getTextOfLatestToast());
        assertNotNull(controlador.get().findViewById(R.id.btnguardarRegistro));

        controlador.get().findViewById(R.id.btnIniciar).performClick();
        // getLatestDialog returns the dialog just opened by the second click, so its own field is
        // filled. The registered address gets "1" and opens the portal.
        dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.editTextCorreoIniciar)).setText("luis@example.org");
        dialogo.findViewById(R.id.btniniciar_alert).performClick();
        atenderServicio();
        assertEquals("Bienvenido nuevamente! ", ShadowToast.getTextOfLatestToast());
        assertNotNull(controlador.get().findViewById(R.id.webView));
    }

    @Test
    public void sinServicioWebCierraElProgresoYAvisa() throws Exception {
        // Binding to port 0 and closing at once yields a port that is very likely unused. The
        // connection is then refused, and the service's catch turns the exception into the reply.
        ServerSocket libre = new ServerSocket(0);
        libre.close();
        System.setProperty("alertacafe.ws", "http://127.0.0.1:" + libre.getLocalPort() + "/ws.php");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            llenarFormulario(activity, 1, "sinred@example.org");
            atenderServicio();
            // The activity hides the progress dialog even when the reply is an error text.
            assertFalse(activity.pd.isShowing());
            String aviso = ShadowToast.getTextOfLatestToast();
            // The prefix "Registrado sin éxito! " is 22 characters, so length above 22 proves some
            // text follows it, here the exception description carried in the broadcast.
            assertTrue(aviso, aviso.startsWith("Registrado sin éxito! ") && aviso.length() > 22);
        } finally {
            // Restored in finally, so a failing assertion does not leave later tests pointed at
            // the dead port.
            System.setProperty("alertacafe.ws", direccion);
        }
    }

    // --- the portal, its downloads and Back ---

    @Test
    public void elPortalCargaSuPaginaYPideElPermiso() {
        MainActivity activity = portal().get();
        WebView web = activity.findViewById(R.id.webView);
        // The portal loads with a version query and JavaScript enabled. Request code 3 is the code
        // that onRequestPermissionsResult is later called with.
        assertEquals("https://portal.example/index.php?v=2.0", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    private static void descargar(MainActivity activity) {
        WebView web = activity.findViewById(R.id.webView);
        // Simulates the WebView reporting a download. Only the URL and a destination ending in
        // /boletin.pdf are checked later.
        shadowOf(web).getDownloadListener().onDownloadStart("https://portal.example/docs/boletin.pdf",
                "agente", "attachment; filename=boletin.pdf", "application/pdf", 100);
    }

    private static ShadowDownloadManager descargas() {
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void conPermisoDescargaElArchivo() {
        // Granting storage before the activity starts lets the download go straight to
        // DownloadManager as one request, with a toast.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        descargar(portal().get());
        assertEquals(1, descargas().getRequestCount());
        ShadowDownloadManager.ShadowRequest pedido = shadowOf(descargas().getRequest(0));
        assertEquals(Uri.parse("https://portal.example/docs/boletin.pdf"), pedido.getUri());
        assertTrue(pedido.getDestination().toString().endsWith("/boletin.pdf"));
        assertEquals("Descargando archivo...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinPermisoNoDescargaHastaQueSeConceda() {
        MainActivity activity = portal().get();
        descargar(activity);
        // Without the permission the download is refused with a toast, and nothing is queued.
        assertEquals("Es necesario el permiso de alamcenamiento", ShadowToast.getTextOfLatestToast());
        assertEquals(0, descargas().getRequestCount());

        // Once a grant is reported for request code 3, the next attempt queues exactly one
        // request.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        descargar(activity);
        assertEquals(1, descargas().getRequestCount());
    }

    @Test
    public void atrasPideConfirmarLaSalida() {
        MainActivity activity = portal().get();
        // Back opens a confirmation dialog. The negative button keeps the activity open, and the
        // positive one finishes it. The looper is idled after each click so any posted handling
        // runs before the check.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
