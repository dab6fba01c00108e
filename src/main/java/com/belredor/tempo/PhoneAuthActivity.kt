package com.belredor.tempo

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.belredor.tempo.databinding.ActivityPhoneAuthBinding
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit

/** Phone sign-in: the driver's number gets a one-time code, and the code signs the driver in. */
class PhoneAuthActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPhoneAuthBinding
    private lateinit var auth: FirebaseAuth
    private var verificationId: String? = null

    private val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        // Instant verification on some devices: no code needs typing.
        override fun onVerificationCompleted(credential: PhoneAuthCredential) = signIn(credential)

        override fun onVerificationFailed(e: FirebaseException) {
            ErrorLogger.log(e, "PhoneAuth.verify")
            showBusy(false, e.message ?: "Could not send the code. Try again.")
            binding.tilPhone.error = e.message
        }

        override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) {
            verificationId = id
            binding.tilOtp.visibility = View.VISIBLE
            binding.btnVerifyOtp.visibility = View.VISIBLE
            showBusy(false, "Code sent. Enter the 6-digit code from the SMS.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhoneAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        auth = FirebaseAuth.getInstance()

        // A published minimum version blocks sign-in until the app is updated.
        AppConfig.checkForceUpdatePreAuth(this, BuildConfig.VERSION_CODE.toLong())

        binding.tilOtp.visibility = View.GONE
        binding.btnVerifyOtp.visibility = View.GONE
        binding.btnSendOtp.setOnClickListener { sendCode() }
        binding.btnVerifyOtp.setOnClickListener { verifyCode() }
    }

    private fun sendCode() {
        val typed = binding.etPhone.text?.toString().orEmpty().replace(" ", "")
        if (typed.isEmpty()) {
            binding.tilPhone.error = "Enter your phone number."
            return
        }
        binding.tilPhone.error = null
        // A local number without a country code is taken as an Indian one.
        val phone = if (typed.startsWith("+")) typed else "+91$typed"
        showBusy(true, "Sending code to $phone\u2026")
        PhoneAuthProvider.verifyPhoneNumber(
            PhoneAuthOptions.newBuilder(auth)
                .setPhoneNumber(phone)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(this)
                .setCallbacks(callbacks)
                .build()
        )
    }

    private fun verifyCode() {
        val id = verificationId ?: return
        val code = binding.etOtp.text?.toString().orEmpty().trim()
        if (code.length != 6) {
            binding.tilOtp.error = "Enter the 6-digit code."
            return
        }
        binding.tilOtp.error = null
        signIn(PhoneAuthProvider.getCredential(id, code))
    }

    private fun signIn(credential: PhoneAuthCredential) {
        showBusy(true, "Verifying\u2026")
        auth.signInWithCredential(credential).addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                // Errors logged while signed out can be sent now.
                ErrorLogger.flushPending()
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            } else {
                showBusy(false, "Wrong code. Check the SMS and try again.")
                binding.tilOtp.error = "Wrong code."
            }
        }
    }

    private fun showBusy(busy: Boolean, status: String) {
        binding.progressBar.visibility = if (busy) View.VISIBLE else View.GONE
        binding.btnSendOtp.isEnabled = !busy
        binding.btnVerifyOtp.isEnabled = !busy
        binding.tvStatus.text = status
    }
}
