/*
 * Acts as the app's single screen. At launch it checks connectivity and a stored registration
 * flag, then shows either a web portal in a WebView or a registration form. The form and a login
 * dialog check their input, pack it into extras and start IntentServiceWS, with an indeterminate
 * progress dialog shown meanwhile. A receiver, registered only on the form path, waits for the
 * service's finish broadcast, dismisses that dialog, reports the outcome and saves the returned
 * code under the "registro" preference; a code of "1" plus recreate() routes the next onCreate to
 * the portal. Storage permission is requested before the portal loads, and downloads from the page
 * only go ahead once it is granted.
 */
package com.example.edgar.app_alertacafe;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener so both form buttons share one onClick, dispatched by view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Form widgets are assigned only when the registration layout is inflated, so they stay null
     * on the portal and offline paths.
     */
    Spinner spPerfilProfesional, spAreaInteres;
    TextView editTextNombre, editTextApellidoPaterno, editTextApellidoMaterno, editTextInstitucion, editTextCorreo;
    Button btnguardarRegistro,btnIniciar;
    /**
     * One shared dialog, reconfigured by MostrarProgresDialog for both the register and login
     * requests and dismissed by ProgressReceiver.
     */
    ProgressDialog pd;
    /**
     * Set only on the form path; onDestroy relies on it being null elsewhere to skip
     * unregistering.
     */
    ProgressReceiver rcv;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage permission
     * answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3;
    /**
     * Read by the download listener at the moment a download starts, so a grant that arrives after
     * the page has loaded still enables later downloads.
     */
    private boolean setienepermiso_escribirSD = false;
    private int progressStatus = 0;
    private Handler handler = new Handler();

    @Override
    public void onBackPressed() {

        // Replaces the default back behaviour with a confirmation; only the positive button ends
        // the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Atención");
        builder.setMessage("¿Seguro que desea salir de la aplicación?");

        builder.setPositiveButton("Salir", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Sí
                finish();
            }

        });

        // The empty handler lets the dialog close itself while the activity stays open.
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // NO
            }

        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on every branch, though only the form path ever shows it.
        pd = new ProgressDialog(this);

        // Without a connection only the offline layout is shown, and nothing in this class repeats
        // the check until the activity is created again.
        if(getInternetConnection())
        {
            SharedPreferences pref = getSharedPreferences("AlertaCafePref", Context.MODE_PRIVATE);
            // Defaults to "0" when never written; only the exact string "1" counts as registered,
            // so any other code saved by the receiver, such as "-3", leads back to the form.
            String registrado = pref.getString("registro", "0");
            if(registrado.equals("1"))
            {
                // The permission answer arrives asynchronously, so the flag may still be false
                // when the page offers its first download.
                verificarPermisoEscribirenSD();
                // Sent to the portal as the v query parameter of the loaded URL.
                String versionAppInstalada="2.0";

                setContentView(R.layout.activity_main);
                final WebView view = (WebView) findViewById(R.id.webView);

                view.setDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {


                        // Without the permission the file is not fetched at all; the user only
                        // sees a toast and must start the download again once permission is
                        // granted.
                        if(setienepermiso_escribirSD) {



                            // Hands the file to the system DownloadManager, which saves it in the
                            // public Downloads folder under a name guessed from the URL,
                            // Content-Disposition and MIME type, and keeps a notification after
                            // completion.
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));


                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            dm.enqueue(request);
                            Toast.makeText(getApplicationContext(), "Descargando archivo...", Toast.LENGTH_LONG).show();
                        } else
                            {
                                Toast.makeText(MainActivity.this, "Es necesario el permiso de alamcenamiento", Toast.LENGTH_SHORT).show();
                            }

                    }
                });

                // Returning false keeps every link navigation inside this WebView instead of
                // passing it to another app.
                view.setWebViewClient(new WebViewClient(){
                    public boolean shouldOverrideUrlLoading(WebView view, String url){
                        return false;
                    }
                });

                // JavaScript is switched on before loadUrl so the portal's scripts run from the
                // first page.
                view.getSettings().setJavaScriptEnabled(true);
                view.getSettings().setBuiltInZoomControls(true);
                view.loadUrl("https://portal.example/index.php?v="+versionAppInstalada);

            }
            else
            {
                setContentView(R.layout.activity_formulario_registro);

                spPerfilProfesional = (Spinner) findViewById(R.id.spinnerPerfilProfesional);
                spAreaInteres = (Spinner) findViewById(R.id.spinnerAreaInteres);

                editTextNombre = (TextView) findViewById(R.id.editTextNombre);
                editTextApellidoPaterno = (TextView) findViewById(R.id.editTextApellidoPaterno);
                editTextApellidoMaterno = (TextView) findViewById(R.id.editTextApellidoMaterno);
                editTextInstitucion = (TextView) findViewById(R.id.editTextInstitucion);
                editTextCorreo = (TextView) findViewById(R.id.editTextCorreo);
                btnguardarRegistro = (Button) findViewById(R.id.btnguardarRegistro);
                btnIniciar = (Button) findViewById(R.id.btnIniciar);

                btnguardarRegistro.setOnClickListener(this);
                btnIniciar.setOnClickListener(this);


                // The first entry is a placeholder; onClick compares the selection against this
                // exact text to detect that nothing was chosen, so changing it here needs the same
                // change there.
                List<String> perfiles = new ArrayList<String>();
                perfiles.add("Perfil profesional:");
                perfiles.add("Oficial Fitosanitario");
                perfiles.add("Técnico");
                perfiles.add("Productor");
                perfiles.add("Proveedor de insumos");
                perfiles.add("Académico");
                perfiles.add("Investigador");
                perfiles.add("Estudiante");

                SpinnerAdapter adapter = new SpinnerAdapter(getApplicationContext(),perfiles);
                spPerfilProfesional.setAdapter(adapter);

                List<String> areas = new ArrayList<String>();
                // Placeholder checked by text in onClick, like the profile list's first entry.
                areas.add("Área de interés:");
                areas.add("Agronomía");
                areas.add("Fitopatología");
                areas.add("Epidemiología");
                areas.add("Control/Manejo");
                areas.add("Comercio");
                areas.add("Calidad");
                areas.add("Sanidad");
                areas.add("Inocuidad");
                areas.add("Ambiental");

                SpinnerAdapter adapterArea = new SpinnerAdapter(getApplicationContext(),areas);
                spAreaInteres.setAdapter(adapterArea);

                // PROGRESO is registered, but ProgressReceiver acts only on FIN.
                IntentFilter filter = new IntentFilter();
                filter.addAction("net.sgoliver.intent.action.PROGRESO");
                filter.addAction("net.sgoliver.intent.action.FIN");

//	      Registramos el BroadcastReceiver
                rcv = new ProgressReceiver();
                // Registered only here, so only the form path receives the service's result.
                registerReceiver(rcv, filter);
            }

        }
        else
        {
            setContentView(R.layout.activity_sin_internet);
        }

    }

    @Override
    protected void onDestroy() {
        // Guarded because the receiver exists only on the form path, and unregistering a receiver
        // that was never registered throws.
        if (rcv != null) unregisterReceiver(rcv);
        super.onDestroy();
    }

    /**
     * Returns false when there is no active network; otherwise the network must be both connected
     * and available.
     */
    public boolean getInternetConnection(){
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) ;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Fields are checked in a fixed order and the first failure stops the chain, so each
            // tap shows one error: name, paternal surname, maternal surname, institution, profile,
            // area, then email.
            case R.id.btnguardarRegistro:

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Only truly empty text fails; a value made of spaces passes this and every later
                // check.
                if(editTextNombre.getText().toString().length()==0) {
                    editTextNombre.setError("Es necesario ingresar tu nombre");
                    editTextNombre.requestFocus();
                    // Forces the keyboard up so the user can correct the focused field at once.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }

                else
                if(editTextApellidoPaterno.getText().toString().equals(""))
                {
                    editTextApellidoPaterno.setError("Es necesario ingresar tu apellido paterno");
                    editTextApellidoPaterno.requestFocus();
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                else
                if(editTextApellidoMaterno.getText().toString().equals(""))
                {
                    editTextApellidoMaterno.setError("Es necesario ingresar tu apellido materno");
                    editTextApellidoMaterno.requestFocus();
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                else
                if(editTextInstitucion.getText().toString().equals(""))
                {
                    editTextInstitucion.requestFocus();
                    editTextInstitucion.setError("Es necesario ingresar el nombre de tu institución");
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                else
                if(spPerfilProfesional.getSelectedItem().toString().equals("Perfil profesional:"))
                {
                    Toast.makeText(getApplicationContext(), "Es necesario seleccionar tu perfil profesional", Toast.LENGTH_LONG).show();
                    spPerfilProfesional.requestFocus();
                }
                else
                if(spAreaInteres.getSelectedItem().toString().equals("Área de interés:"))
                {
                    // Unlike the other failures, this one does not move focus.
                    Toast.makeText(getApplicationContext(), "Es necesario seleccionar tu área de interés", Toast.LENGTH_LONG).show();
                }
                else
                if(editTextCorreo.getText().toString().equals(""))
                {
                    editTextCorreo.requestFocus();
                    editTextCorreo.setError("Es necesario ingresar tu correo");
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                else
                {
                    // The receiver later branches on an "opc" extra expecting "registrar" or
                    // "consultar", matching the "opcion" values sent here and in alertIniciar.
                    try {
                        //Crear el Intent
                        Intent msgIntent = new Intent(this, IntentServiceWS.class);
                        //Pasarle datos a traves de extras
                        msgIntent.putExtra("nombre", String.valueOf(editTextNombre.getText()));
                        msgIntent.putExtra("app", String.valueOf(editTextApellidoPaterno.getText()));
                        msgIntent.putExtra("apm", String.valueOf(editTextApellidoMaterno.getText()));
                        msgIntent.putExtra("institucion",String.valueOf(editTextInstitucion.getText()));
                        msgIntent.putExtra("perfil_profesional",spPerfilProfesional.getSelectedItem().toString());
                        msgIntent.putExtra("area_interes",spAreaInteres.getSelectedItem().toString());
                        msgIntent.putExtra("correo",String.valueOf(editTextCorreo.getText()));
                        msgIntent.putExtra("opcion","registrar");

                        // Shown before the service starts and left open until the FIN broadcast
                        // dismisses it.
                        MostrarProgresDialog("Reregistrar","Registrando");
                        //Lanzar el servicio
                        startService(msgIntent);

                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Error al solicitar el IntentService", Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.btnIniciar:
                alertIniciar();

                break;

            default:
                break;
        }
    }

    /**
     * Builds the login dialog from a layout, so its own buttons, not standard dialog buttons,
     * decide when it closes. Listeners are attached after show(), which works because they act on
     * views that were already inflated.
     */
    public void alertIniciar(){

        LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        View vistainiciar = inflater.inflate(R.layout.activity_iniciar, null, false);
        final EditText edtcorreo = (EditText) vistainiciar.findViewById(R.id.editTextCorreoIniciar);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(vistainiciar).setTitle("Iniciar");

        final AlertDialog alert = builder.create();
        alert.show();

        Button btniniciar_alert = (Button) vistainiciar.findViewById(R.id.btniniciar_alert);
        btniniciar_alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty email keeps the dialog open with an inline error; nothing is sent.
                if(edtcorreo.getText().toString().equals("")){
                    edtcorreo.setError("Es necesario ingresar tu correo");
                }
                else{

                    try {
                        //Crear el Intent
                        Intent msgIntent = new Intent(MainActivity.this, IntentServiceWS.class);

                        //Pasarle datos a traves de extras
                        msgIntent.putExtra("correo",String.valueOf(edtcorreo.getText()));
                        // "consultar" asks the service to look up an existing user rather than
                        // register a new one.
                        msgIntent.putExtra("opcion","consultar");

                        MostrarProgresDialog("Recuperar","Recuperando");
                        //Lanzar el servicio
                        startService(msgIntent);

                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this.getApplicationContext(), "Error al solicitar el IntentService", Toast.LENGTH_LONG).show();
                    }
                    // Closes the login dialog once the request is sent or has failed, leaving the
                    // progress dialog visible on success.
                    alert.cancel();
                }
            }
        });

        Button btncancelar_alert = (Button) vistainiciar.findViewById(R.id.btncancelar_alert);
        btncancelar_alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.cancel();
            }
        });

    }

    /**
     * Reconfigures the one shared dialog on each call; spinner style with indeterminate mode shows
     * no percentage.
     */
    public void MostrarProgresDialog(String titulo, String mensaje){

        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setTitle(titulo);
        pd.setMessage(mensaje);
        // The colour string holds alpha then RGB, giving an opaque background.
        pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFD4D9D0")));
        pd.setIndeterminate(true);
        pd.show();

    }

    public class ProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any other action reaching this receiver, such as PROGRESO, is ignored.
            if(intent.getAction().equals("net.sgoliver.intent.action.FIN")){
                pd.dismiss();
                String respuesta = intent.getStringExtra("resp");
                String opcion = intent.getStringExtra("opc");

                if(opcion.equals("registrar")) {
                    if (respuesta.equals("1")) {
                        Toast.makeText(MainActivity.this, "Registrado con éxito! ", Toast.LENGTH_SHORT).show();
                        // The new instance reads "registro" in onCreate; the synchronous commit
                        // below is what stores the "1" it needs to open the portal.
                        MainActivity.this.recreate();
                    } else if (respuesta.equals("-3")) {
                        Toast.makeText(MainActivity.this, "El correo ya se encuentra registrado! ", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(MainActivity.this, "Registrado sin éxito! " + respuesta, Toast.LENGTH_SHORT).show();
                    }
                }

                if(opcion.equals("consultar")){
                    if(respuesta.equals("1")){
                        Toast.makeText(MainActivity.this, "Bienvenido nuevamente! ", Toast.LENGTH_SHORT).show();
                        MainActivity.this.recreate();
                    } else{
                        // Every login answer other than "1" is reported as an unknown user.
                        Toast.makeText(MainActivity.this, "Usuario no encontrado, Por favor realiza tu registro ", Toast.LENGTH_SHORT).show();
                    }
                }

                // Stores the raw response for both options, whatever its value; for example, a
                // login answer of "0" writes "0", so later launches show the form again.
                SharedPreferences prefs =getSharedPreferences("AlertaCafePref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("registro", respuesta);
                // commit() writes synchronously, so the value is saved before onReceive returns.
                editor.commit(); // commit changes
            }
        }
    }

    public void verificarPermisoEscribirenSD() {

        // When permission is already granted, the flag is set at once and no request is made.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        { //EL PERMISO NO ESTA OTORGADO
            // When Android says a rationale should be shown, nothing is requested here and the
            // flag stays false, so downloads keep showing the permission toast.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            { //El usuario ya rechazó el permiso; no se vuelve a solicitar

            }
            else
                { //Puedes pedir el permiso
                // The answer comes back through onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
        else
            { //EL PERMISO SI ESTA OTORGADO
                setienepermiso_escribirSD = true;
            }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
            {
                // An empty results array means the request was interrupted; the flag only ever
                // moves from false to true here, never back.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setienepermiso_escribirSD = true;
                }
                break;
            }
        }
    }


}
