/*
 * Checks the device-facing plugin methods against Robolectric shadows: the BLE scale, the light
 * sensor, the torch, the ongoing dashboard notification, saving to Downloads and the settings
 * screens. Each test sets up the shadowed service, calls through WebPage, then checks both the
 * page's answer or events and the state left on the shadow. Error cases come last in a test, after
 * the working path, so that they do not disturb it.
 */
package fit.mrguru.scanlog

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import standin.WebPage

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    /**
     * A getter, so each use returns the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun bleScale() {
        val page = WebPage()
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // Listeners are registered before scanning starts so that no early event is missed.
        page.listen("scaleDevice"); page.listen("scaleStatus"); page.listen("scaleData")
        assertEquals(true, page.ok("scaleStart").getBoolean("scanning"))
        // advertising: local name "Scale", 16-bit service 0x181D
        val adv = byteArrayOf(6, 9, 'S'.code.toByte(), 'c'.code.toByte(), 'a'.code.toByte(), 'l'.code.toByte(), 'e'.code.toByte(), 3, 3, 0x1D, 0x18)
        // The scan callback is fed directly, as if the adapter had seen the device at -60 dBm.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), ScanRecord.parseFromBytes(adv), -60, 0))
        // The predicate never matches, so this only gives the posted events time to reach the
        // page.
        page.await(500) { false }
        // The 16-bit service is reported in its full Bluetooth base-UUID form.
        assertEquals("""{"address":"AA:BB:CC:DD:EE:FF","name":"Scale","rssi":-60,"services":["0000181d-0000-1000-8000-00805f9b34fb"]}""",
            page.events("scaleDevice").single().toString())

        assertEquals(true, page.ok("scaleConnect", json("address" to "AA:BB:CC:DD:EE:FF")).getBoolean("connecting"))
        val gatt = shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")).bluetoothGatts.last()
        val service = BluetoothGattService(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val weight = BluetoothGattCharacteristic(UUID.fromString("00002a9d-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_INDICATE, 0)
        weight.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        service.addCharacteristic(weight)
        shadowOf(gatt).addDiscoverableService(service)
        val callback = shadowOf(gatt).gattCallback
        // Status 0 is success and new state 2 is STATE_CONNECTED, which should make the plugin
        // start service discovery.
        callback.onConnectionStateChange(gatt, 0, 2)
        callback.onServicesDiscovered(gatt, 0)
        // The raw notification bytes should reach the page unchanged, as lower-case hex.
        callback.onCharacteristicChanged(gatt, weight, byteArrayOf(0x02, 0x1c, 0x25))
        page.await(500) { false }
        val status = page.events("scaleStatus")
        assertEquals("connected", status[0].getString("state"))
        assertEquals("ready", status[1].getString("state"))
        assertEquals(1, status[1].getInt("subscribed"))
        // The characteristic supports only indications, so the plugin must write the indication
        // value, not the notification value, to its configuration descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, weight.descriptors.single().value)
        // Subscribed characteristics are listed as "service/characteristic" UUID pairs.
        assertEquals("0000181d-0000-1000-8000-00805f9b34fb/00002a9d-0000-1000-8000-00805f9b34fb", status[1].getJSONArray("chars").getString(0))
        assertEquals("021c25", page.events("scaleData").single().getString("hex"))
        page.ok("scaleDisconnect")
        assertTrue(shadowOf(gatt).isClosed)

        // Without an address the call is rejected before any Bluetooth work.
        assertEquals("address required", page.err("scaleConnect"))
        shadowOf(adapter).setEnabled(false)
        assertEquals("bluetooth_off", page.err("scaleStart"))
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // Bluetooth is still off here, so the permission check must come before the adapter check.
        assertEquals("need_bt_permission", page.err("scaleStart"))
    }

    @Test fun lightSensor() {
        val page = WebPage()
        // No light sensor is registered yet, so the start is rejected.
        assertEquals("no_light_sensor", page.err("lightStart"))
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        sensors.addSensor(light)
        page.listen("lightSensor")
        page.ok("lightStart")
        // A single 321 lux reading should arrive as one lightSensor event.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(floatArrayOf(321f)).build())
        page.await(300) { false }
        assertEquals(321.0, page.events("lightSensor").single().getDouble("lux"), 0.001)
        page.ok("lightStop")
        // lightStop has to unregister the listener.
        assertTrue(sensors.listeners.isEmpty())
    }

    @Test fun torch() {
        val page = WebPage()
        // With no cameras registered, the torch has nothing to switch.
        assertEquals("no flash on this device", page.err("setTorch", json("on" to true)))
        val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        // The front camera is listed first, so switching camera "1" shows that a back camera with
        // a flash is preferred over list order.
        shadowOf(cameras).addCamera("0", front)
        shadowOf(cameras).addCamera("1", back)
        assertEquals(true, page.ok("setTorch", json("on" to true)).getBoolean("on"))
        assertTrue(shadowOf(cameras).getTorchMode("1"))
    }

    /**
     * Native graphics mode makes the icon's bitmap really drawn, so its pixels can be checked.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun dashboardNotification() {
        val page = WebPage()
        val notes = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        page.ok("updateDashboardNotification", json("title" to "1,850 kcal left", "subtitle" to "in 2100 / out 1800", "inKcal" to 2100, "outKcal" to 1800, "fraction" to 0.5))
        val n = notes.allNotifications.single()
        assertEquals("1,850 kcal left", n.extras.getString("android.title"))
        assertEquals("in 2100 / out 1800", n.extras.getString("android.text"))
        // The notification must be ongoing, so the user cannot swipe it away.
        assertTrue(n.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        // the ring's arc starts at the top: red when more came in than went out
        val ring = n.getLargeIcon().loadDrawable(app)!!.let { (it as android.graphics.drawable.BitmapDrawable).bitmap }
        // The sample point is the centre column, one twelfth of the way down, which lies on the
        // top of the ring.
        assertEquals(Color.parseColor("#FF5C5C"), ring.getPixel(ring.width / 2, ring.height / 12))
        page.ok("cancelDashboardNotification")
        // cancelDashboardNotification removes the single notification.
        assertEquals(0, notes.size())
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once the notification permission is denied, updates are rejected instead of posted.
        assertEquals("need_notif_permission", page.err("updateDashboardNotification"))
    }

    @Test fun saveToDownloads() {
        val page = WebPage()
        val resolver = shadowOf(app.contentResolver)
        val written = ByteArrayOutputStream()
        // Whatever the plugin writes through the content uri ending in id 1 is captured in
        // written.
        resolver.registerOutputStream(android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), written)
        // The reported path is the relative folder joined to the file name.
        assertEquals("Download/backup.json", page.ok("saveToDownloads", json("filename" to "backup.json", "text" to "{\"v\":1}")).getString("path"))
        val values = resolver.insertStatements.single().contentValues
        assertEquals("backup.json", values.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        // The file is inserted under the shared Download folder through MediaStore rather than
        // written as a file path.
        assertEquals("Download", values.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertEquals("{\"v\":1}", written.toString("UTF-8"))
    }

    @Test fun settingsScreens() {
        val page = WebPage()
        val settings = PackageInfo().apply {
            packageName = "com.android.settings"
            // Of the three activities, the one ending in "Hidden" is not exported and must be left
            // out of the list.
            activities = arrayOf("com.android.settings.Settings\$AdvancedSettings", "com.samsung.android.settings.SideKeySettings", "com.android.settings.Hidden")
                .map { n -> ActivityInfo().apply { name = n; packageName = "com.android.settings"; exported = !n.endsWith("Hidden") } }.toTypedArray()
        }
        shadowOf(app.packageManager).installPackage(settings)
        val listed = page.ok("debugActivities")
        assertEquals("""["com.android.settings.Settings${'$'}AdvancedSettings","com.samsung.android.settings.SideKeySettings"]""", listed.getJSONArray("settings").toString())
        // The Health Connect controller package is not installed here, so its entry reports the
        // lookup error.
        assertTrue(listed.getJSONArray("com.google.android.healthconnect.controller").getString(0).startsWith("ERR: "))
        page.ok("openSideKeySettings")
        // openSideKeySettings must launch that exact settings activity by class name.
        assertEquals("com.samsung.android.settings.SideKeySettings", shadowOf(page.activity).nextStartedActivity.component!!.className)
    }
}
