/*
 * Shows a dialog for a locked user with three buttons: close, open a WhatsApp chat with a fixed
 * number, or call support. Calling goes through EasyPermissions. If CALL_PHONE is already granted,
 * the call starts at once. Otherwise the permission is requested, and the system's answer arrives
 * in onRequestPermissionsResult, which EasyPermissions turns into onPermissionsGranted or
 * onPermissionsDenied.
 */
package app.screens

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.eldarel.mitraaqua.R

import databinding.FragmentLockedUserBinding

import extensions.openWhatsAppChat

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import viewbinding.viewBinding

internal class LockedUserFragment : DialogFragment(), EasyPermissions.PermissionCallbacks {

    private val binding by viewBinding(FragmentLockedUserBinding::bind)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NORMAL with the app theme makes the dialog draw with the app's own theme rather
        // than a dialog theme.
        setStyle(STYLE_NORMAL, R.style.AppTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_locked_user, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.run {
            super.onViewCreated(view, savedInstanceState)
            btnClose.setOnClickListener {
                onCloseClick()
            }
            btnWhatsApp.setOnClickListener {
                onWhatsAppClick()
            }
            btnCall.setOnClickListener {
                onCallClick()
            }
        }
    }

    private fun onCloseClick() {
        dismiss()
    }

    private fun onWhatsAppClick() {
        activity?.openWhatsAppChat("+620000000000")
    }

    private fun onCallClick() {
        if (EasyPermissions.hasPermissions(requireContext(), Manifest.permission.CALL_PHONE)) {
            dialSupport()
        } else {
            // The request is made only while the fragment is attached to an activity; otherwise
            // the tap does nothing. Neither callback checks request code 1.
            activity?.let {
                EasyPermissions.requestPermissions(
                    this@LockedUserFragment,
                    getString(R.string.permission_title_contact) + "\n" + getString(R.string.permission_desc_contact),
                    1,
                    Manifest.permission.CALL_PHONE
                )
            }
        }
    }

    private fun dialSupport() {
        try {
            // ACTION_CALL places the call at once and needs CALL_PHONE. Any failure, such as no
            // activity to handle the intent, is only printed.
            startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:0000000")))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        dialSupport()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // When the user chose never to be asked again, only the app settings screen can grant the
        // permission. After a plain denial nothing is shown, and the next tap asks again.
        if (EasyPermissions.somePermissionPermanentlyDenied(requireActivity(), perms)) {
            AppSettingsDialog.Builder(requireActivity())
                .build()
                .show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without this forward EasyPermissions never sees the result, and neither callback above
        // runs.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object
}
