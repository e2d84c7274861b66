package app.rennetra.network

import android.app.admin.DeviceAdminReceiver

/**
 * Administrador de dispositivo.
 */
class AdminReceiver : DeviceAdminReceiver()
