/*
 * Runs Robolectric tests that start MainActivity from the launcher intent and check its WebView
 * shell. The tests cover the view layout and settings, the location-then-microphone permission
 * requests, back navigation, link routing, error display, recovery after the renderer dies,
 * origin-limited geolocation and capture, the file picker round trip, console logging and history
 * restore on recreate. The helpers work together: lancer grants permissions and builds the
 * activity, repondre answers the pending Android permission request, and requete fakes
 * WebResourceRequests. Most tests call the WebViewClient and WebChromeClient taken from the shadow
 * WebView directly, without loading any page.
 */
package com.calvolin.eloongoap

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Expected first URL of the activity, and the only origin the geolocation and capture tests
     * accept.
     */
    private val coque = "https://localhost/"
    /**
     * Order matters: tests compare it with the exact name array of the location request.
     */
    private val localisation = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    // Lancée comme Android la lance, depuis l'intent du lanceur ; sans demande de permission par défaut
    private fun lancer(vararg accordees: String = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)) = RuntimeEnvironment.getApplication().let { app ->
        shadowOf(app).grantPermissions(*accordees)
        // setup() runs create, start and resume, so any permission request made at startup is
        // already queued when a test gets the activity.
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    }

    /**
     * Reads the conteneur's first child on every access, so after the WebView is replaced the
     * getter returns the new one.
     */
    private val MainActivity.web get() = findViewById<FrameLayout>(R.id.conteneur).getChildAt(0) as WebView
    private val MainActivity.erreur get() = findViewById<TextView>(R.id.erreur)

    // Répond à la demande de permission en cours comme Android (sauf refusees), et rend les permissions demandées
    private fun repondre(a: Activity, accorde: Boolean, vararg refusees: String): List<String> {
        // Pops the queued permission-request intent; throws a NullPointerException if no request
        // is pending.
        val demande = shadowOf(a).nextStartedActivityForResult.intent
        val noms = demande.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(a).receiveResult(demande, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, noms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(noms.size) { if (accorde && noms[it] !in refusees) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
        return noms.toList()
    }

    /**
     * Only the URL and the main-frame flag vary; the other fields are fixed and irrelevant to the
     * client under test.
     */
    private fun requete(url: String, principale: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = principale
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun lancementAfficheLaCoqueSousLErreurCachee() {
        val a = lancer().get()
        val conteneur = a.findViewById<FrameLayout>(R.id.conteneur)
        // As the FrameLayout's later child, the error text is drawn above the WebView.
        assertEquals(a.erreur, conteneur.getChildAt(1))
        assertEquals(View.GONE, a.erreur.visibility)
        val reglages = a.web.settings as RoboWebSettings
        assertTrue(reglages.javaScriptEnabled && reglages.domStorageEnabled && reglages.geolocationEnabled)
        assertEquals(coque, shadowOf(a.web).lastLoadedUrl)
    }

    @Test
    fun lancementDemandeLaLocalisationPuisLeMicro() {
        val a = lancer(*emptyArray()).get()
        // The microphone request appears only after the location one is answered, even when
        // location is denied.
        assertEquals(localisation, repondre(a, false))
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), repondre(a, true))
        assertTrue("Permission micro : accordée" in logs("ELOONGO"))
    }

    @Test
    fun lancementAvecPermissionsAccordeesNeDemandeRien() {
        val a = lancer(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO).get()
        // Coarse location alone counts as granted, so nothing is requested.
        assertNull(shadowOf(a).nextStartedActivityForResult)
    }

    @Test
    fun retourRemonteLHistoriquePuisFermeDepuisLaPremierePage() {
        val a = lancer().get()
        shadowOf(a.web).pushEntryToHistory(coque)
        shadowOf(a.web).pushEntryToHistory(coque + "page")
        // With two history entries, the first back press calls goBack instead of finishing.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun liensWebEtAssetsRestentLesAutresSortent() {
        val a = lancer().get()
        val client = shadowOf(a.web).webViewClient
        // http(s) URLs and android_asset files stay in the WebView (false); any other scheme or
        // file path is sent out as ACTION_VIEW with the same URL and returns true.
        assertFalse(client.shouldOverrideUrlLoading(a.web, requete("https://exemple.fr/")))
        assertFalse(client.shouldOverrideUrlLoading(a.web, requete("file:///android_asset/index.html")))
        for (url in listOf("tel:0102030405", "file:///sdcard/doc.pdf")) {
            assertTrue(client.shouldOverrideUrlLoading(a.web, requete(url)))
            val sortie = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, sortie.action to sortie.dataString)
        }
    }

    @Test
    fun lienQueRienNOuvreEstAvaleEtResteHorsDeLaWebView() {
        val a = lancer().get()
        // Makes startActivity throw ActivityNotFoundException when nothing resolves; the client
        // must still return true, so it catches the exception.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(shadowOf(a.web).webViewClient.shouldOverrideUrlLoading(a.web, requete("mailto:a@b.fr")))
    }

    @Test
    fun echecDeLaPagePrincipaleAfficheLErreurPasCeluiDUneImage() {
        val a = lancer().get()
        val echec = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val client = shadowOf(a.web).webViewClient
        // A failing subresource (not main frame) leaves the error hidden; only the main frame's
        // failure shows it.
        client.onReceivedError(a.web, requete(coque + "favicon.ico", principale = false), echec)
        assertEquals(View.GONE, a.erreur.visibility)
        client.onReceivedError(a.web, requete(coque), echec)
        assertEquals(View.VISIBLE, a.erreur.visibility)
        // -2 is ERROR_HOST_LOOKUP's code, printed beside the description; only the prefix is
        // checked.
        assertTrue(a.erreur.text.startsWith("Connexion impossible.\n$coque\n(-2 : net::ERR_NAME_NOT_RESOLVED)"))
    }

    @Test
    fun moteurArreteRemplaceLaWebViewEtRechargeLaCoque() {
        val a = lancer().get()
        val ancienne = a.web
        a.erreur.visibility = View.VISIBLE
        // Handling the crash returns true even with a null detail; the old view is destroyed, a
        // new one takes its place, the error is hidden and the shell is reloaded.
        assertTrue(shadowOf(ancienne).webViewClient.onRenderProcessGone(ancienne, null))
        assertNotSame(ancienne, a.web)
        assertTrue(shadowOf(ancienne).wasDestroyCalled())
        assertEquals(View.GONE, a.erreur.visibility)
        assertEquals(coque, shadowOf(a.web).lastLoadedUrl)
    }

    @Test
    fun geolocalisationDemandeeAAndroidEtPromptEnAttenteRefuse() {
        // Only audio is granted, so the launch-time location request is pending and is denied
        // here.
        val a = lancer(Manifest.permission.RECORD_AUDIO).get()
        repondre(a, false)
        val reponses = mutableListOf<String>()
        val prompt = { n: Int -> shadowOf(a.web).webChromeClient.onGeolocationPermissionsShowPrompt(coque) { _, ok, garder -> reponses += "$n $ok $garder" } }
        prompt(1)
        assertEquals(localisation, repondre(a, false))
        prompt(2)
        // Localisation approximative choisie : la grossière suffit
        repondre(a, true, Manifest.permission.ACCESS_FINE_LOCATION)
        // Le prompt 3, encore en attente d'Android, est refusé quand le 4 arrive
        prompt(3)
        prompt(4)
        // Trace: prompt 1 asks Android and is denied; prompt 2 gets coarse only, which is enough;
        // prompt 3 is still waiting when prompt 4 arrives and is answered false. Retain is always
        // false. Prompt 4 is still waiting, hence take(3).
        assertEquals(listOf("1 false false", "2 true false", "3 false false"), reponses.take(3))
    }

    @Test
    fun geolocalisationReserveeALOrigineDeLaCoque() {
        val a = lancer().get()
        // Scheme and host compare case-insensitively and the path is ignored, but a different
        // port, scheme or host is refused.
        val origines = listOf("HTTPS://LOCALHOST/autre", "https://localhost:8443/", "http://localhost/", "https://exemple.fr/")
        val accordees = origines.filter { o ->
            var ok = false
            // ok is true only when granted without being retained.
            shadowOf(a.web).webChromeClient.onGeolocationPermissionsShowPrompt(o, GeolocationPermissions.Callback { _, oui, garder -> ok = oui && !garder })
            ok
        }
        assertEquals(listOf(origines[0]), accordees)
    }

    private class Demande(private val origine: String, private vararg val voulues: String) : PermissionRequest() {
        var accordees: List<String>? = null
        override fun getOrigin() = Uri.parse(origine)
        override fun getResources() = arrayOf(*voulues)
        override fun grant(resources: Array<String>) { accordees = resources.toList() }
        override fun deny() { accordees = emptyList() }
    }

    @Test
    fun captureNAccordeQueLAudioEtLaVideoALaCoque() {
        val a = lancer().get()
        val demandes = listOf(
            Demande(coque, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID),
            Demande(coque, PermissionRequest.RESOURCE_VIDEO_CAPTURE),
            Demande(coque, PermissionRequest.RESOURCE_MIDI_SYSEX),
            Demande("https://exemple.fr/", PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        demandes.forEach { shadowOf(a.web).webChromeClient.onPermissionRequest(it) }
        // Protected media ID is dropped from the shell's audio request; MIDI gets an empty grant
        // (deny); any request from another origin is denied.
        assertEquals(listOf(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE),
            emptyList(), emptyList()), demandes.map { it.accordees })
    }

    /**
     * createIntent returns what it was given, so null simulates a chooser with no intent.
     */
    private class Params(private val intent: Intent?) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = intent
    }

    @Test
    fun fichierChoisiOuAnnulationRendusALaPage() {
        val a = lancer().get()
        val recus = mutableListOf<List<Uri>?>()
        val fichier = Uri.parse("content://docs/photo.jpg")
        // Two rounds: a picked file with RESULT_OK, then a cancel with no data; the page's
        // callback receives [fichier], then null.
        for (resultat in listOf(Intent().setData(fichier), null)) {
            val choix = Intent(Intent.ACTION_GET_CONTENT)
            // True means the picker activity was started for a result, which the next line
            // answers.
            assertTrue(shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, { recus += it?.toList() }, Params(choix)))
            val code = if (resultat != null) Activity.RESULT_OK else Activity.RESULT_CANCELED
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, code, resultat)
        }
        assertEquals(listOf(listOf(fichier), null), recus)
    }

    @Test
    fun selecteurSansIntentOuImpossibleAOuvrirNonAffiche() {
        val a = lancer().get()
        val client = shadowOf(a.web).webChromeClient
        // False when there is no intent to launch, and false when the intent resolves to no
        // activity.
        assertFalse(client.onShowFileChooser(a.web, {}, Params(null)))
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertFalse(client.onShowFileChooser(a.web, {}, Params(Intent("introuvable.CHOISIR"))))
    }

    @Test
    fun consoleDeLaPageJournaliseeSousTagJs() {
        val a = lancer().get()
        val m = ConsoleMessage("bonjour", coque + "app.js", 3, ConsoleMessage.MessageLevel.WARNING)
        assertTrue(shadowOf(a.web).webChromeClient.onConsoleMessage(m))
        // Format is "LEVEL message (source:line)" under tag ELOONGO-JS, and the message counts as
        // handled.
        assertEquals(listOf("WARNING bonjour (${coque}app.js:3)"), logs("ELOONGO-JS"))
    }

    @Test
    fun rotationRestaureLHistoriqueAuLieuDeRechargerLaCoque() {
        val c = lancer()
        shadowOf(c.get().web).pushEntryToHistory(coque + "page")
        // Recreation restores the saved WebView history, so the last page is shown again instead
        // of the shell.
        val a = c.recreate().get()
        assertEquals(coque + "page", shadowOf(a.web).lastLoadedUrl)
    }
}
