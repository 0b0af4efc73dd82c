/*
 * Lets the user pick a place on an AMap map and returns it to the caller as a result Intent.
 * Dragging the map ends in a camera-finish callback, which starts a nearby POI search around the
 * new center; a keyword search does the same through a text query. Each search result rebuilds the
 * shared `locationItems` list behind the RecyclerView. Send runs a fixed chain: move the camera,
 * wait 2s, take a screenshot with retries, save a JPEG thumbnail, release the map, then set the
 * result and finish. `skipNextPoiReload` and `mapAlreadyReleased` coordinate these steps with the
 * camera listener and the lifecycle callbacks.
 */
package com.rennetro.app.ui.info

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItemV2
import com.amap.api.services.core.ServiceSettings
import com.amap.api.services.poisearch.PoiResultV2
import com.amap.api.services.poisearch.PoiSearchV2
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.databinding.ActivityChatLocationPickerBinding
import java.io.File

/**
 * 位置选择界面。
 * - 取消 + 搜索框 + 发送
 * - 高德地图，拖动地图选择中心位置
 * - 附近位置列表，单选
 *
 * 发送流程:
 *   1. moveCamera 到选中位置
 *   2. 延迟 2s 等待地图瓦片下载渲染
 *   3. getMapScreenShot 截图，瓦片未就绪时延迟重试
 *   4. 保存缩略图 → 释放地图 → setResult → finish
 */
class ChatLocationPickerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatLocationPickerBinding
    /**
     * Set to null in step4 and onDestroy, so every later `aMap?.` call becomes a no-op.
     */
    private var aMap: AMap? = null
    private var mapView: MapView? = null
    private var adapter: LocationAdapter? = null

    /**
     * The adapter is given this same list object, so clearing or adding here changes what the
     * adapter shows; each change must be followed by a notify call.
     */
    private val locationItems = mutableListOf<NearbyPlace>()
    private var selectedIndex = -1
    /** 当前地图中心位置 */
    private var mapCenterLat = 39.9042
    /**
     * The latitude's initial value also acts as a "no location fix yet" marker; enableMyLocation
     * compares against it exactly.
     */
    private var mapCenterLng = 116.4074
    /** 程序触发的相机移动跳过 POI 重搜 */
    private var skipNextPoiReload = false
    /** 地图是否已释放（destroy 时防重复 release）*/
    private var mapAlreadyReleased = false
    /** 截图计时 */
    private var screenshotStartTime = 0L
    /**
     * Delayed send steps are posted here and are never removed, so each posted block checks
     * isFinishing/isDestroyed before it does anything.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Declared as a field initializer because the Activity Result API requires registration before
     * the activity is started. Granting either fine or coarse location is enough to turn on the
     * location layer.
     */
    private val requestLocationPermission: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            enableMyLocation()
        }
    }

    /**
     * aMap is set up before ensureLocationPermission runs, because enableMyLocation works on aMap
     * and would do nothing if aMap were still null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content draws under the system bars, so the overlay buttons take their top margin
        // from the insets listeners below.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityChatLocationPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // edge-to-edge: 顶部 overlay 按钮避免状态栏重叠
        ViewCompat.setOnApplyWindowInsetsListener(binding.btnCancel) { v, insets ->
            val statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // When the parent is not a FrameLayout the cast gives null and the margin is left as
            // it is. The insets are returned unconsumed so other views still receive them.
            val lp = v.layoutParams as? FrameLayout.LayoutParams
            lp?.topMargin = statusBar + 8
            insets
        }
        // Same status-bar offset for the send button, which sits on the opposite side of the top
        // overlay.
        ViewCompat.setOnApplyWindowInsetsListener(binding.btnSend) { v, insets ->
            val statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val lp = v.layoutParams as? FrameLayout.LayoutParams
            lp?.topMargin = statusBar + 8
            insets
        }

        // 中心图钉
        loadSvgInto(binding.ivCenterPin, R.raw.ic_location_dingding_pin, 32)

        // 取消按钮
        binding.btnCancel.setOnClickListener { finish() }

        // 发送按钮
        binding.btnSend.setOnClickListener {
            // selectedIndex resets to -1 on every list refresh, so after a new search the user has
            // to pick a row again before sending.
            if (selectedIndex >= 0 && selectedIndex < locationItems.size) {
                val selected = locationItems[selectedIndex]
                binding.btnSend.isEnabled = false
                binding.btnCancel.isEnabled = false
                // Both buttons are disabled and the overlay is shown, so a second tap cannot start
                // a second screenshot chain.
                binding.loadingOverlay.visibility = View.VISIBLE
                // 隐藏截图干扰元素
                binding.btnCancel.visibility = View.GONE
                binding.btnSend.visibility = View.GONE
                binding.ivCenterPin.visibility = View.GONE
                binding.locationArea.visibility = View.GONE

                Log.d("LocationPicker", "Step1: moveCamera to ${selected.latitude},${selected.longitude}")
                // 移除相机监听，避免触发 POI 重搜
                aMap?.setOnCameraChangeListener(null)
                aMap?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(selected.latitude, selected.longitude), 17f
                    )
                )
                // The 15s retry budget in step3 is measured from here, so it includes the fixed 2s
                // wait.
                screenshotStartTime = System.currentTimeMillis()
                Log.d("LocationPicker", "Step2: waiting 2s for tiles to download & render...")

                // Example: a tap at time T gives the first screenshot attempt at about T+2000ms;
                // later retries follow every 1000ms.
                mainHandler.postDelayed({
                    if (!isFinishing && !isDestroyed) {
                        step3TakeScreenshot(selected)
                    }
                }, 2000)
            } else {
                Toast.makeText(this, "请先选择一个地点", Toast.LENGTH_SHORT).show()
            }
        }

        // 搜索回车键
        binding.etSearch.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val keyword = v.text.toString().trim()
                // The keyboard is hidden before the search starts; a blank keyword falls back to a
                // nearby search around the current map center.
                hideKeyboard()
                if (keyword.isNotBlank()) {
                    searchPoi(keyword)
                } else {
                    searchNearbyPoi(mapCenterLat, mapCenterLng)
                }
                true
            } else false
        }

        // 搜索框清空时恢复附近POI
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // This also fires for whitespace-only text and on every edit that leaves the field
                // blank, and each time it starts a new nearby search.
                if (s.isNullOrBlank()) {
                    searchNearbyPoi(mapCenterLat, mapCenterLng)
                }
            }
        })

        // 触碰列表时收起键盘
        binding.rvLocations.setOnTouchListener { _, _ ->
            hideKeyboard()
            // Returning false leaves the touch unconsumed, so scrolling and row clicks still work.
            false
        }

        // 列表
        adapter = LocationAdapter(locationItems, selectedIndex) { position ->
            selectLocation(position)
        }
        // The adapter is built with selectedIndex still at -1, so no row is marked until the user
        // taps one.
        binding.rvLocations.layoutManager = LinearLayoutManager(this)
        binding.rvLocations.adapter = adapter

        // 初始化高德隐私合规. The map SDK that the registry serves (8.0.0) has no privacy-consent
        // calls and builds the map without them; the search SDK needs them.
        ServiceSettings.updatePrivacyShow(this, true, true)
        // These calls come before the map setup, so the consent flags are already set when the
        // first camera-finish callback starts a search.
        ServiceSettings.updatePrivacyAgree(this, true)

        // 地图
        mapView = binding.mapView
        // The saved state is forwarded to the MapView, which needs its own onCreate before `map`
        // is read.
        mapView?.onCreate(savedInstanceState)
        aMap = mapView?.map
        aMap?.uiSettings?.isZoomControlsEnabled = false
        aMap?.uiSettings?.isMyLocationButtonEnabled = false
        // Zoom 17 is also used by every later camera move that sets a zoom, so the list and the
        // screenshot show the same scale.
        aMap?.moveCamera(CameraUpdateFactory.zoomTo(17f))

        // 地图点击收起键盘
        aMap?.setOnMapClickListener {
            hideKeyboard()
        }

        // 地图移动结束 → 获取中心点 → 搜索附近
        aMap?.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(position: CameraPosition?) {}
            // The center is updated even when the search is skipped, so a later blank-search
            // fallback uses the place the map actually moved to.
            override fun onCameraChangeFinish(position: CameraPosition?) {
                position?.target?.let { latLng ->
                    mapCenterLat = latLng.latitude
                    mapCenterLng = latLng.longitude
                    if (skipNextPoiReload) {
                        skipNextPoiReload = false
                        return
                    }
                    searchNearbyPoi(latLng.latitude, latLng.longitude)
                }
            }
        })

        // 自动获取用户位置
        ensureLocationPermission()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        // After step4 the map has already been paused and the field set to null, so it is not
        // paused a second time.
        if (!mapAlreadyReleased) {
            mapView?.onPause()
        }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Only runs when step4 has not run already; step4 removes the same listeners itself before
        // finishing.
        if (!mapAlreadyReleased) {
            runCatching { aMap?.setOnCameraChangeListener(null) }
            runCatching { aMap?.setOnMyLocationChangeListener(null) }
            runCatching { aMap?.isMyLocationEnabled = false }
            runCatching { mapView?.onPause() }
            mapView = null
            aMap = null
        }
        // The binding still holds the MapView after the fields are set to null, so onDestroy
        // reaches the view in both paths.
        runCatching { binding.mapView.onDestroy() }
        super.onDestroy()
    }

    private fun ensureLocationPermission() {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Either permission is enough; the request asks for both and the launcher callback accepts
        // whichever one is granted.
        if (fine || coarse) {
            enableMyLocation()
        } else {
            requestLocationPermission.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }
    }

    private fun enableMyLocation() {
        // LOCATION_TYPE_LOCATE with showMyLocation shows the user's position as a marker; the
        // listener below decides whether the camera follows it.
        val style = MyLocationStyle()
            .myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE)
            .showMyLocation(true)
        aMap?.setMyLocationStyle(style)
        aMap?.isMyLocationEnabled = true
        aMap?.setOnMyLocationChangeListener { location ->
            if (location != null && mapCenterLat == 39.9042) {
                mapCenterLat = location.latitude
                mapCenterLng = location.longitude
                aMap?.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 17f)
                )
            }
        }
    }

    /**
     * Step3: 截图（onMapScreenShot 回调，瓦片未加载时自动延迟重试）.
     */
    private fun step3TakeScreenshot(selected: NearbyPlace) {
        // The field is copied into a local val, so a null check stays valid inside this call.
        val map = aMap
        if (map == null) {
            Log.e("LocationPicker", "Step3: aMap is null, skip screenshot")
            // With no map the chain still finishes; the result is sent with an empty thumbnail
            // path.
            step4ReleaseMapThenFinish(selected, null)
            return
        }
        Log.d("LocationPicker", "Step3: getMapScreenShot...")
        try {
            map.getMapScreenShot(object : AMap.OnMapScreenShotListener {
                override fun onMapScreenShot(bitmap: Bitmap?) {}
                // Only the two-argument callback is used; the single-argument overload is left
                // empty.
                override fun onMapScreenShot(bitmap: Bitmap?, status: Int) {
                    val elapsed = System.currentTimeMillis() - screenshotStartTime
                    Log.d("LocationPicker", "Step3: callback status=$status, bitmap=${bitmap?.width}x${bitmap?.height}, elapsed=${elapsed}ms")
                    // status=0 视为瓦片未就绪，15s 内延迟重试，超时后接受当前结果
                    if (status == 0 && elapsed < 15000) {
                        bitmap?.recycle()
                        Log.d("LocationPicker", "Step3: tiles not ready (status=0), retry in 1000ms...")
                        mainHandler.postDelayed({
                            if (!isFinishing && !isDestroyed) {
                                step3TakeScreenshot(selected)
                            }
                        }, 1000)
                        return
                    }

                    // 接受结果并存缩略图
                    var thumbPath: String? = null
                    // A null or zero-sized bitmap leaves thumbPath null, and step4 sends an empty
                    // path.
                    if (bitmap != null && bitmap.width > 0 && bitmap.height > 0) {
                        try {
                            // The timestamp makes each file name unique within the cache
                            // directory.
                            val file = File(cacheDir, "loc_thumb_${System.currentTimeMillis()}.jpg")
                            file.outputStream().use { out ->
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                            }
                            Log.d("LocationPicker", "Step3.5: thumbnail saved ${bitmap.width}x${bitmap.height}, ${file.length()} bytes")
                            bitmap.recycle()
                            thumbPath = file.absolutePath
                        } catch (e: Exception) {
                            Log.e("LocationPicker", "Step3.5: save failed", e)
                        }
                    }

                    // 截图结束后再释放地图（回到主线程）
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            step4ReleaseMapThenFinish(selected, thumbPath)
                        }
                    }
                }
            })
        } catch (e: Exception) {
            Log.e("LocationPicker", "Step3: getMapScreenShot exception", e)
            step4ReleaseMapThenFinish(selected, null)
        }
    }

    /**
     * Step4: 确认缩略图后，再释放地图资源.
     */
    private fun step4ReleaseMapThenFinish(selected: NearbyPlace, thumbPath: String?) {
        Log.d("LocationPicker", "Step4: releasing map resources...")
        // 移除地图回调并暂停地图
        runCatching { aMap?.setOnCameraChangeListener(null) }
        runCatching { aMap?.setOnMyLocationChangeListener(null) }
        runCatching { aMap?.setOnMapLoadedListener(null) }
        runCatching { aMap?.isMyLocationEnabled = false }
        runCatching { mapView?.onPause() }
        mapView = null
        aMap = null
        // Set last, so onPause and onDestroy skip the map teardown that was just done here.
        mapAlreadyReleased = true
        Log.d("LocationPicker", "Step4: map paused & refs cleared, finishing...")

        hideKeyboard()
        // The coordinates go into the extras as Doubles, and a missing thumbnail is sent as an
        // empty string rather than being left out.
        setResult(
            RESULT_OK,
            Intent()
                .putExtra(EXTRA_NAME, selected.name)
                .putExtra(EXTRA_ADDRESS, selected.address)
                .putExtra(EXTRA_LATITUDE, selected.latitude)
                .putExtra(EXTRA_LONGITUDE, selected.longitude)
                .putExtra(EXTRA_THUMBNAIL_PATH, thumbPath ?: "")
        )
        finish()
    }

    /**
     * 搜索附近 POI（地图移动触发）.
     */
    private fun searchNearbyPoi(lat: Double, lng: Double) {
        binding.progressBar.visibility = View.VISIBLE
        // The keyword is empty and the search is limited to 3000 meters around the given point.
        // Only the first page of up to 20 results is requested.
        val query = PoiSearchV2.Query("", "", "")
        query.pageSize = 20
        query.pageNum = 0
        val poiSearch = PoiSearchV2(this, query)
        poiSearch.bound = PoiSearchV2.SearchBound(LatLonPoint(lat, lng), 3000)
        poiSearch.setOnPoiSearchListener(object : PoiSearchV2.OnPoiSearchListener {
            override fun onPoiSearched(result: PoiResultV2?, code: Int) {
                binding.progressBar.visibility = View.GONE
                // Only code 1000 with a non-null list is used. Any other result just hides the
                // progress bar and keeps the old list.
                if (code == 1000 && result != null) {
                    val pois = result.pois ?: return
                    updateLocationList(pois, lat, lng)
                }
            }
            override fun onPoiItemSearched(item: PoiItemV2?, code: Int) {}
        })
        poiSearch.searchPOIAsyn()
    }

    /**
     * 搜索关键词 POI.
     */
    private fun searchPoi(keyword: String) {
        binding.progressBar.visibility = View.VISIBLE
        // No search bound is set, so results are not limited to the current map area.
        val query = PoiSearchV2.Query(keyword, "", "")
        query.pageSize = 20
        query.pageNum = 0
        val poiSearch = PoiSearchV2(this, query)
        poiSearch.setOnPoiSearchListener(object : PoiSearchV2.OnPoiSearchListener {
            override fun onPoiSearched(result: PoiResultV2?, code: Int) {
                binding.progressBar.visibility = View.GONE
                if (code == 1000 && result != null) {
                    val pois = result.pois ?: return
                    if (pois.isNotEmpty()) {
                        val first = pois[0]
                        // The first POI becomes the new center. If it has no point, the whole
                        // result is dropped and the list is not changed.
                        val loc = first.latLonPoint ?: return
                        val fLat = loc.latitude
                        val fLng = loc.longitude
                        // Distances in this list are measured from the first result, not from the
                        // previous map center.
                        updateLocationList(pois, fLat, fLng)
                        // 收起键盘 + 移动地图（跳过 POI 重新搜索）
                        hideKeyboard()
                        // Set before the animation so the camera-finish callback updates the
                        // center but does not replace this keyword list with nearby results.
                        skipNextPoiReload = true
                        aMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(fLat, fLng), 17f))
                    }
                }
            }
            override fun onPoiItemSearched(item: PoiItemV2?, code: Int) {}
        })
        poiSearch.searchPOIAsyn()
    }

    /**
     * 更新底部列表.
     */
    private fun updateLocationList(pois: List<PoiItemV2>, centerLat: Double, centerLng: Double) {
        // POIs without a point are skipped, so the list can end up shorter than the number of
        // results.
        locationItems.clear()
        pois.forEach { poi ->
            val loc = poi.latLonPoint ?: return@forEach
            val distResult = FloatArray(1)
            Location.distanceBetween(centerLat, centerLng, loc.latitude, loc.longitude, distResult)
            // Example: 850.7 m is shown as "850m" (truncated), and 1234 m is shown as "1.2km".
            val distText = if (distResult[0] < 1000) {
                "${distResult[0].toInt()}m"
            } else {
                String.format("%.1fkm", distResult[0] / 1000)
            }
            locationItems.add(
                NearbyPlace(
                    name = poi.title ?: "",
                    address = poi.snippet ?: "",
                    latitude = loc.latitude,
                    longitude = loc.longitude,
                    distance = distText
                )
            )
        }
        // The selection is reset because the old index would point at a different place in the new
        // list.
        selectedIndex = -1
        adapter?.updateSelection(-1)
        adapter?.notifyDataSetChanged()
    }

    /**
     * 选择某行地点 —— 只更新选中状态和地图，最终截图在"发送"按钮里做.
     */
    private fun selectLocation(position: Int) {
        selectedIndex = position
        adapter?.updateSelection(position)
        hideKeyboard()
        // A position outside the list is still stored as the selection; only the camera move is
        // skipped.
        if (position >= 0 && position < locationItems.size) {
            val item = locationItems[position]
            // Without this flag the move would start a nearby search, and the refresh would clear
            // the selection the user just made.
            skipNextPoiReload = true
            aMap?.animateCamera(
                CameraUpdateFactory.newLatLng(LatLng(item.latitude, item.longitude))
            )
        }
    }

    private fun hideKeyboard() {
        // The window token of the search field is used, so this works even when another view has
        // focus.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)
        binding.etSearch.clearFocus()
    }

    /**
     * Any failure while reading or rendering is swallowed by runCatching, and the pin then stays
     * without an image.
     */
    private fun loadSvgInto(imageView: ImageView, rawRes: Int, sizeDp: Int) {
        runCatching {
            resources.openRawResource(rawRes).use { input ->
                val svg = SVG.getFromInputStream(input)
                val density = resources.displayMetrics.density
                // Example: 32 dp at density 3.0 gives a 96×96 pixel bitmap.
                val sz = (sizeDp * density).toInt()
                svg.documentWidth = sz.toFloat()
                svg.documentHeight = sz.toFloat()
                val bitmap = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                svg.renderToCanvas(canvas)
                imageView.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * distance holds the preformatted text from updateLocationList, not a number.
     */
    data class NearbyPlace(
        val name: String,
        val address: String,
        val latitude: Double,
        val longitude: Double,
        val distance: String
    )

    /**
     * items is a read-only view of the activity's mutable list; the activity calls the notify
     * methods after it changes that list.
     */
    private class LocationAdapter(
        private val items: List<NearbyPlace>,
        private var selectedPos: Int,
        private val onSelect: (Int) -> Unit
    ) : RecyclerView.Adapter<LocationAdapter.VH>() {

        /**
         * Only the old and new rows are redrawn; -1 on either side skips that row.
         */
        fun updateSelection(pos: Int) {
            val old = selectedPos
            selectedPos = pos
            if (old >= 0) notifyItemChanged(old)
            if (pos >= 0) notifyItemChanged(pos)
        }

        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvLocationName)
            val tvDistance: TextView = view.findViewById(R.id.tvDistance)
            val tvAddress: TextView = view.findViewById(R.id.tvAddress)
            val ivSelected: ImageView = view.findViewById(R.id.ivSelected)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_location_picker_row, parent, false)
            return VH(view)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.tvName.text = item.name
            holder.tvDistance.text = item.distance
            holder.tvAddress.text = item.address

            if (position == selectedPos) {
                holder.ivSelected.visibility = View.VISIBLE
                holder.ivSelected.setImageResource(R.drawable.ic_chat_media_picker_selected)
            } else {
                holder.ivSelected.visibility = View.GONE
            }

            // The position is captured when the row is bound; the full notifyDataSetChanged after
            // each list rebuild rebinds every row, so the indexes match the list.
            holder.itemView.setOnClickListener { onSelect(position) }
        }
    }

    /**
     * These keys name the result extras; latitude and longitude are stored as Double.
     */
    companion object {
        const val EXTRA_NAME = "extra_name"
        const val EXTRA_ADDRESS = "extra_address"
        const val EXTRA_LATITUDE = "extra_latitude"
        const val EXTRA_LONGITUDE = "extra_longitude"
        const val EXTRA_THUMBNAIL_PATH = "extra_thumbnail_path"

        /**
         * The Intent carries no extras; the picker always starts from its initial map center.
         */
        fun createIntent(context: Context): Intent =
            Intent(context, ChatLocationPickerActivity::class.java)
    }
}
