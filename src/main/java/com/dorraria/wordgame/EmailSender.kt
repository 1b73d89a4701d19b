/*
 * Opens an email draft to the developers' address with a fixed subject and the feedback body
 * template. If no app can take it, a long toast says that no email client was found.
 */
package com.dorraria.wordgame

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

internal fun sendFeedback(context: Context) {
    val body = context.getString(R.string.feedback_body_template)
    sendEmail(context, "Guess the Word feedback", body)
}

private fun sendEmail(context: Context, subject: String, body: String) {
    val intent = Intent(Intent.ACTION_SEND)
    val recipient = context.getString(R.string.developers_email)
    // EXTRA_EMAIL expects an array of addresses, even for one recipient.
    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    intent.putExtra(Intent.EXTRA_TEXT, body)
    // The mailto selector limits the choice to email apps, while ACTION_SEND still carries the
    // recipient, subject and body extras.
    intent.selector = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
    try {
        context.startActivity(intent)
    } catch (e: Exception) {
        // Reached when startActivity throws, for example ActivityNotFoundException when no email
        // app is installed.
        val text = context.getString(R.string.no_email_client_found)
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
