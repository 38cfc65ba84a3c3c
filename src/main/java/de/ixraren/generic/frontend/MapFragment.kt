/*
 * Shows a tiled map centered at a fixed point, with the user's position and one pin for each
 * library that has coordinates. Tapping a pin opens a dialog that can switch to that library's
 * account, open its search, or show its info page. onCreateView builds everything in order: it
 * loads the osmdroid configuration, installs the tile source, adds the location overlay and then
 * the library markers. onPause and onResume pass the lifecycle on to the MapView. onResume also
 * asks again for storage and fine location permission whenever either one is missing.
 */
package de.ixraren.generic.frontend

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import de.weltevan.opacclient.objects.Account
import de.ixraren.generic.OpacClient
import de.ixraren.rohling.R

import org.joda.time.DateTime
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.OverlayItem
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Implements the account listener with an empty body, because the map shows every library whatever
 * account is current.
 */
class MapFragment : Fragment(), de.weltevan.opacclient.frontend.OpacActivity.AccountSelectedListener {

    protected var map: MapView? = null
    protected var app: OpacClient? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_map, null)

        app = requireActivity().application as OpacClient
        val provider = Configuration.getInstance()
        // The configuration is loaded from the default shared preferences before any tiles are
        // requested, and the user agent set next is sent with each tile download.
        provider.load(requireActivity(), PreferenceManager.getDefaultSharedPreferences(requireContext()))
        provider.userAgentValue = "de.ixraren.reutlingen"

        map = view.findViewById(R.id.map)

        // Zoom runs from 0 to 18 with 256-pixel PNG tiles. YXTileSource appends zoom/y/x to the
        // base URL, so zoom 10, x 540, y 350 fetches base + "10/350/540.png".
        map!!.setTileSource(YXTileSource(
                "Geodatenzentrum", 0, 18, 256, ".png", arrayOf(
                "https://sgx.geodatenzentrum.de/wmts_topplus_open/tile/1.0.0/web/default/WEBMERCATOR/"
        ), "© Bundesamt für Kartographie und Geodäsie (2021)", TileSourcePolicy(16, 0)))
        map!!.zoomController.setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT)
        map!!.setMultiTouchControls(true)

        val tvCredits = view.findViewById<TextView>(R.id.tvCredits)
        // The year is read once, when the view is created. LinkMovementMethod is what makes the
        // two anchors clickable.
        tvCredits.text = Html.fromHtml(
           "© " +
                "<a href='https://bkg.bund.de'>Bundesamt für Kartographie und Geodäsie</a> " +
                "(" + DateTime.now().year().get() + "), " +
                "<a href=\"http://sg.geodatenzentrum.de/web_public/Datenquellen_TopPlus_Open.pdf\">Datenquellen</a>")
        tvCredits.movementMethod = LinkMovementMethod.getInstance()

        val mapController = map!!.controller
        // This start view only holds until a location fix arrives, because following is enabled
        // below and re-centers the map on the fix.
        mapController.setZoom(10.0)
        mapController.setCenter(GeoPoint(49.464631, 8.775401))

        // Location updates only arrive once fine location permission is granted, which onResume
        // requests.
        val myLocationOverlay = MyLocationNewOverlay(GpsMyLocationProvider(context), map)
        myLocationOverlay.enableFollowLocation()
        myLocationOverlay.enableMyLocation()
        map!!.overlays.add(myLocationOverlay)

        // A zoom-button press turns location following off, so later fixes no longer pull the map
        // away from where the user zoomed. Nothing in this class turns following back on.
        map!!.zoomController.setOnZoomListener(object : CustomZoomButtonsController.OnZoomListener {
            override fun onVisibilityChanged(p0: Boolean) {
            }

            override fun onZoom(p0: Boolean) {
                myLocationOverlay.disableFollowLocation()
            }

        })

        val items = ArrayList<OverlayItem>()

        // One drawable instance is shared by every library marker.
        val marker = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_map_marker)

        // Libraries without geo data get no marker. geo[0] is passed as latitude and geo[1] as
        // longitude, matching the GeoPoint constructor order.
        for (library in app!!.getLibraries(null)) {
            if (library.geo == null) continue

            items.add(OverlayItem(library.title, library.city, GeoPoint(library.geo[0], library.geo[1])))

            val libraryMarker =  Marker(map)
            libraryMarker.position = GeoPoint(library.geo[0], library.geo[1])
            libraryMarker.icon = marker
            // Anchor (0.5, 1) puts the icon's bottom center on the position, so the tip of the pin
            // marks the library.
            libraryMarker.setAnchor(.5f, 1f)
            // A new dialog is built on every tap. Returning true at the end consumes the click, so
            // osmdroid does not open the marker's own info window.
            libraryMarker.setOnMarkerClickListener { marker: Marker?, mapView: MapView? ->
                val dialogView = layoutInflater.inflate(R.layout.dialog_map_library, null)

                dialogView.findViewById<TextView>(R.id.tvCity).text = library.city
                dialogView.findViewById<TextView>(R.id.tvName).text = library.title
                val dialog = AlertDialog.Builder(requireContext())
                        .setView(dialogView)
                        .create()

                // The account is switched only when the tapped library differs from the current
                // one. If that library has no account yet, one is created and then looked up
                // again, so the account passed on is the stored one.
                dialogView.findViewById<View>(R.id.llAccount).setOnClickListener {
                    val activity = requireActivity() as OpacActivity
                    if (app!!.library.ident != library.ident) {
                        var account = app!!.getAccountByLibrary(library.ident)
                        if (account == null) {
                            app!!.createAccountForLibrary(requireContext(), library.ident)
                            account = app!!.getAccountByLibrary(library.ident)
                        }

                        // The app is told first, which records the selection, and then the
                        // activity is notified so its screens follow the change.
                        app!!.setAccount(account.id)
                        activity.accountSelected(account)
                    }
                    dialog.dismiss()
                    // Navigation happens after the dialog is dismissed. One second later,
                    // fixNavigationSelection runs on the thread that created the Handler, which is
                    // the UI thread here.
                    activity.selectItemById(R.id.nav_account)
                    Handler().postDelayed({
                        activity.fixNavigationSelection()
                    }, 1000)
                }
                // Same account switch as the account entry above; only the target screen differs.
                dialogView.findViewById<View>(R.id.llSearch).setOnClickListener {
                    val activity = requireActivity() as OpacActivity
                    if (app!!.library.ident != library.ident) {
                        var account = app!!.getAccountByLibrary(library.ident)
                        if (account == null) {
                            app!!.createAccountForLibrary(requireContext(), library.ident)
                            account = app!!.getAccountByLibrary(library.ident)
                        }

                        app!!.setAccount(account.id)
                        activity.accountSelected(account)
                    }

                    dialog.dismiss()
                    activity.selectItemById(R.id.nav_search)
                    Handler().postDelayed({
                        activity.fixNavigationSelection()
                    }, 1000)
                }
                // Opens the library's information page without changing the account. The "url" and
                // "title" extras are what WebViewActivity receives.
                dialogView.findViewById<View>(R.id.llInfo).setOnClickListener {
                    val intent = Intent(requireActivity(), WebViewActivity::class.java)
                    intent.putExtra("url", library.information)
                    intent.putExtra("title", library.displayName)
                    dialog.dismiss()
                    requireActivity().startActivity(intent)
                }
                dialog.show()
                true
            }
            map!!.overlays.add(libraryMarker)
        }

        return view
    }

    override fun onPause() {
        super.onPause()
        map?.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, but shows a prompt only if at least one of the two permissions is
        // still missing.
        requestPermissionsIfNecessary(arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION
        ))
        // The map is resumed after the request is issued, whether or not it has been granted yet.
        map?.onResume()
    }

    /**
     * Request code passed with both permission requests made in this class.
     */
    val REQUEST_PERMISSIONS_REQUEST_CODE = 1337

    /**
     * Only permissions not yet granted are collected. With an empty list no request is made, so no
     * system dialog appears.
     */
    private fun requestPermissionsIfNecessary(permissions: Array<String>) {
        val permissionsToRequest: ArrayList<String> = ArrayList()
        permissions.forEach { permission ->
            if (ContextCompat.checkSelfPermission(requireContext(), permission)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // Permission is not granted
                permissionsToRequest.add(permission)
            }
        }
        if (permissionsToRequest.size > 0) {
            requestPermissions(
                permissionsToRequest.toTypedArray(),
                REQUEST_PERMISSIONS_REQUEST_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // permissions and grantResults are read by shared index. For example, [storage, location]
        // with [granted, denied] re-requests only location.
        val permissionsToRequest = ArrayList<String>()
        // Only the permissions that were not granted are requested again.
        grantResults.forEachIndexed { i, value ->
            if (value != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(
                    permissions[i]
                )
            }
        }
        // When every result is granted, the list stays empty and no new request is made.
        if (permissionsToRequest.size > 0) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                permissionsToRequest.toTypedArray(),
                REQUEST_PERMISSIONS_REQUEST_CODE
            )
        }
    }

    override fun accountSelected(account: Account) {
    }
}
