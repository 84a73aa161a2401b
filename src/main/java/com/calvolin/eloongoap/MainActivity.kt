/*
 * Hosts a web app in a full-screen WebView that starts at the address in the app_shell string
 * resource, and connects the page's browser requests to Android: location and microphone
 * permissions, camera and microphone capture, file picking, external links and console logging.
 * WebView callbacks that must wait for another screen (file chooser, geolocation) are parked in
 * fields and handed back by the activity-result launchers registered when the activity is built.
 * configurerWebView builds the view with all its settings and clients, and runs again whenever the
 * render process dies. origineCoque limits every permission grant to the shell's own scheme, host
 * and port.
 */
package com.calvolin.eloongoap

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    /**
     * Replaced on every configurerWebView run, so code must read this field at the moment of use
     * rather than keep an older reference.
     */
    private lateinit var web: WebView
    private lateinit var conteneur: FrameLayout
    /**
     * Hidden on each rebuild and shown only by onReceivedError; it stays on top because the
     * WebView is always inserted beneath it.
     */
    private lateinit var msgErreur: TextView

    // Callback WebView du sélecteur de fichier
    private var fileChooser: ValueCallback<Array<Uri>>? = null
    // Géolocalisation en attente de la demande de permission Android
    private var geoCb: GeolocationPermissions.Callback? = null
    /**
     * Set and cleared together with geoCb, so at most one geolocation prompt waits for the Android
     * permission result.
     */
    private var geoOrigine: String? = null

    /**
     * The same launcher serves the request made at launch and prompts from the page; at launch
     * geoCb is null, so the result only leads on to the microphone request. It asks for both
     * LOCALISATION permissions, and either one granted counts.
     */
    private val permissionLocation = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { resultats ->
        val granted = true in resultats.values
        val cb = geoCb
        val origine = geoOrigine
        // Both fields are cleared before the callback runs, so a new prompt started from inside it
        // is not wiped afterwards.
        geoCb = null
        geoOrigine = null
        // The last argument false keeps WebView from remembering the answer, so the page is asked
        // again next time.
        cb?.invoke(origine, granted, false)
        if (cb == null) demanderMicro()
    }

    /**
     * The result is only logged; page capture requests go through onPermissionRequest instead.
     */
    private val permissionAudio = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        Log.i(TAG, "Permission micro : " + (if (granted) "accordée" else "refusée"))
    }

    private val pickFile = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val cb = fileChooser
        // Cleared before delivery so the next onShowFileChooser stores a fresh callback; every
        // result, a cancel included, is passed back to the page.
        fileChooser = null
        cb?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data)
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Both views must be found before configurerWebView, which adds the WebView to conteneur
        // and hides msgErreur.
        conteneur = findViewById(R.id.conteneur)
        msgErreur = findViewById(R.id.erreur)

        configurerWebView()

        // A fresh start loads the shell; a recreated activity restores the history saved by
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            web.loadUrl(getString(R.string.app_shell))
        } else {
            web.restoreState(savedInstanceState)
        }
        Log.i(TAG, "Démarrage — coque : ${getString(R.string.app_shell)}")

        // Demandes de permissions au lancement (localisation + micro)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Requested only when neither fine nor coarse location is granted, since either one
            // satisfies the check in onGeolocationPermissionsShowPrompt.
            permissionLocation.launch(LOCALISATION)
        } else {
            demanderMicro()
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Steps back through page history, and closes the activity only from the first
                // page.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configurerWebView() {
        // On a rebuild the old view is detached and destroyed; any exception from destroy is
        // swallowed so the new view is still created.
        if (::web.isInitialized) {
            (web.parent as? ViewGroup)?.removeView(web)
            runCatching { web.destroy() }
        }
        msgErreur.visibility = View.GONE
        web = WebView(this)
        // Insérée à l'index 0, sous la vue d'erreur, pour que celle-ci reste
        // affichée par-dessus
        conteneur.addView(
            web,
            0,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            // An https page cannot load http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
        }

        web.webViewClient = object : WebViewClient() {
            // Les schémas autres que http(s) et les assets locaux s'ouvrent
            // à l'extérieur.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                req: android.webkit.WebResourceRequest
            ): Boolean {
                val u = req.url
                // A URL with no scheme is left to the WebView.
                val schema = u.scheme?.lowercase() ?: return false
                if (schema == "http" || schema == "https") return false
                // A page under the android_asset folder stays in the WebView; any other file path
                // is sent outside like a custom scheme.
                if (schema == "file" && u.toString().startsWith("file:///android_asset/")) return false
                // When no activity can open the URL the exception is swallowed, and true is still
                // returned, so the WebView never loads it.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, u)) }
                return true
            }

            override fun onReceivedError(
                view: WebView?,
                req: android.webkit.WebResourceRequest?,
                erreur: android.webkit.WebResourceError?
            ) {
                // Seule l'erreur de la page principale remplace l'écran (les erreurs
                // de sous-ressources — favicon, image — sont ignorées).
                if (req?.isForMainFrame != true) return
                Log.e(TAG, "Chargement impossible : ${req.url} (${erreur?.errorCode})")
                msgErreur.text =
                    "Connexion impossible.\n${req.url}\n(${erreur?.errorCode} : ${erreur?.description})\n\n" +
                    "Vérifiez la connexion Internet puis relancez l'application."
                // Nothing in the clients hides this view again; only the next configurerWebView
                // call does.
                msgErreur.visibility = View.VISIBLE
            }

            // Moteur WebView arrêté → reconstruire et recharger la coque
            override fun onRenderProcessGone(
                view: WebView?,
                detail: android.webkit.RenderProcessGoneDetail?
            ): Boolean {
                Log.e(TAG, "Moteur WebView arrêté (code ${detail?.rendererPriorityAtExit()})")
                // Replaces the web field, so the next line loads the shell into the new view, not
                // the dead one.
                configurerWebView()          // recrée la vue + settings + clients
                web.loadUrl(getString(R.string.app_shell))
                // Returning true tells the system the crash was handled, so the app process is not
                // killed.
                return true                  // processus applicatif sauvé
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            // Géolocalisation WebView
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // Any origin other than the shell is refused without the answer being stored.
                if (!origineCoque(origin?.let { Uri.parse(it) })) {
                    callback?.invoke(origin, false, false)
                    return
                }
                val ok = ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                if (ok) {
                    callback?.invoke(origin, true, false)
                } else {
                    // Une demande précédente encore en attente est rejetée
                    // avant d'être écrasée
                    geoCb?.invoke(geoOrigine, false, false)
                    geoCb = callback
                    geoOrigine = origin
                    permissionLocation.launch(LOCALISATION)
                }
            }

            // N'accorde que AUDIO_CAPTURE/VIDEO_CAPTURE, et seulement à l'origine
            // de la coque ; refuse la demande sinon ou si elle n'en contient aucune
            override fun onPermissionRequest(request: android.webkit.PermissionRequest?) {
                val audioVideo = arrayOf(
                    android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                    android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
                )
                // Grant or deny always runs on the UI thread, whatever thread delivered the
                // request.
                runOnUiThread {
                    // From the shell, a request for audio capture plus a protected-media resource
                    // grants audio only; a request with neither capture type, or from another
                    // origin, is denied.
                    val accordees = if (origineCoque(request?.origin)) {
                        request?.resources?.filter { it in audioVideo }?.toTypedArray()
                            ?: emptyArray()
                    } else {
                        emptyArray()
                    }
                    if (accordees.isNotEmpty()) request?.grant(accordees) else request?.deny()
                }
            }

            // Sélecteur de fichier
            override fun onShowFileChooser(
                view: WebView?,
                cb: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // With no intent the method returns false, and the WebView treats the chooser as
                // not shown.
                val intent = params?.createIntent() ?: return false
                // If launching fails the stored callback is cleared and false is returned, so no
                // stale callback is left behind.
                return runCatching {
                    fileChooser = cb
                    pickFile.launch(intent)
                }.onFailure { fileChooser = null }.isSuccess
            }

            // Remontée des messages de la console JS dans logcat
            override fun onConsoleMessage(m: ConsoleMessage?): Boolean {
                if (m != null) Log.d(TAG_JS, "${m.messageLevel()} ${m.message()} (${m.sourceId()}:${m.lineNumber()})")
                // Returning true marks the message as handled.
                return true
            }
        }
    }

    /**
     * Android handles one permission request at a time, so the microphone is asked once the
     * location request made at launch has its answer, or at once when location was not asked.
     */
    private fun demanderMicro() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            permissionAudio.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * Only scheme, host and port are compared; the path is ignored, so any page on the same server
     * as the shell counts as the shell.
     */
    private fun origineCoque(origine: Uri?): Boolean {
        if (origine == null) return false
        val coque = Uri.parse(getString(R.string.app_shell))
        return origine.scheme.equals(coque.scheme, ignoreCase = true) &&
            origine.host.equals(coque.host, ignoreCase = true) &&
            origine.port == coque.port
    }

    override fun onDestroy() {
        // Releases the WebView's renderer and native resources; a recreated activity builds its own.
        conteneur.removeView(web)
        web.destroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's back/forward history for restoreState in onCreate.
        web.saveState(outState)
    }

    companion object {
        private const val TAG = "ELOONGO"
        /**
         * Asked together by every permissionLocation request: Android 12 and later ignore fine
         * alone, and the user may pick approximate location.
         */
        private val LOCALISATION = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        /**
         * Keeps page console output under its own logcat tag, apart from the activity's messages.
         */
        private const val TAG_JS = "ELOONGO-JS"
    }
}
