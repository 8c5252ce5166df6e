/*
 * Shows the app's privacy policy as formatted text in one TextView, with a button that closes the
 * screen. onCreate takes the HTML from getPrivacyHtml, converts it to styled text with HtmlCompat,
 * enables link handling, applies the policy text colour and wires the close button.
 */
package com.seldabex.alerter;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

public class PrivacyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_text);

        // The layout must provide policyText and btnClosePolicy; if either id is missing
        // findViewById returns null and the following calls throw.
        TextView tv = findViewById(R.id.policyText);

        // The HTML is rebuilt from the same literals each time the screen is created; nothing in
        // it depends on device state.
        String html = getPrivacyHtml();
        // Legacy mode puts blank lines between block elements such as p, h2, h3 and list items,
        // and the b tags give bold spans.
        tv.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Link movement makes URL spans tappable; the current text has no anchor tags, so this
        // only takes effect once a link is added.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Apply the policy text color
        int textColor = ContextCompat.getColor(this, R.color.policy_text);
        // The colour is applied to the whole view; the HTML sets no font colours, so all the
        // policy text uses it.
        tv.setTextColor(textColor);

        Button btn = findViewById(R.id.btnClosePolicy);
        // finish closes this screen and returns to the one that opened it.
        btn.setOnClickListener(v -> finish());
    }

    /**
     * The whole policy is one concatenated HTML string. Edits must stay valid markup: a bare '&'
     * or '<' in the text is parsed as markup. That is why "Device & diagnostic" is written with
     * "&amp;".
     */
    private String getPrivacyHtml() {
        // Section headings carry their numbers as typed text, 1 through 19, followed by a closing
        // notice, so inserting or removing a section means renumbering the later headings by hand.
        // The contact address appears in both the rights section and the contact section, so
        // changing it needs both edits.
        return "<h2><b>Privacy Policy</b></h2>"
             + "<p><b>Effective date:</b> November 10, 2025</p>"
             + "<h3><b>Introduction</b></h3>"
             + "<p>Speed Camera Alerter UK (the “App”) is provided by the operators/developers of Speed Camera Alerter UK. Your privacy is important to us. This Privacy Policy explains what information we collect, how we use it, who we share it with, and your choices regarding that information. By using the App you accept the practices described in this policy. If you do not agree, do not use the App.</p>"

             + "<h3><b>1. Summary of what we collect</b></h3>"
             + "<ul>"
             + "<li><b>Location data:</b> approximate and precise device location when you use the App or when you permit background location (if enabled).</li>"
             + "<li><b>User-submitted reports:</b> any content you submit (reports of fixed/mobile cameras, notes, timestamps, and an anonymous reporter identifier).</li>"
             + "<li><b>Device &amp; diagnostic data:</b> device model, OS/version, app version, language, and crash or performance logs.</li>"
             + "<li><b>Contact information:</b> only if you voluntarily provide it (for example, an email address when contacting support).</li>"
             + "</ul>"

             + "<h3><b>2. Details: How and why we collect each category</b></h3>"
             + "<p><b>Location data:</b> The App uses location to trigger alerts for nearby cameras and to allow you to submit a report with a location. Location may be collected while the App is in use and potentially in the background if you grant background location permission. You can disable location permissions in your device settings (note: disabling location will reduce or disable the App's core functionality).</p>"
             + "<p><b>Reports:</b> When you submit a report we store the report's approximate or precise coordinates, the report type (e.g. fixed/mobile/other), optional free-text notes, a timestamp, and an internal reporter identifier (for example an anonymised ID such as “anon-xxxxx”). Reports may be visible to other users of the App and may be included in aggregated datasets.</p>"
             + "<p><b>Diagnostics and crash reports:</b> To diagnose problems and improve the App we may collect anonymised logs, stack traces, and performance metrics. These help us fix crashes and improve reliability.</p>"
             + "<p><b>Contact information:</b> If you contact support (via email or in-app contact), you may provide an email address and additional details which we will use to respond and to triage the issue.</p>"

             + "<h3><b>3. Public nature of reports</b></h3>"
             + "<p>User-submitted reports are intended to be shared with other users of the App. Do not include sensitive personal data or information about other people in report notes. By submitting a report you grant us a license to display and distribute that report to other App users.</p>"
             + "<p><b>Always make reports only when it is safe and lawful to do so. Do not use the App in any way that distracts from driving or road safety.</b></p>"

             + "<h3><b>4. Legal basis and legitimate interests (where applicable)</b></h3>"
             + "<p>Depending on your jurisdiction, we process data either on your consent or legitimate interests (for core functionality like location-based alerts and storing user-submitted reports). Where local data protection laws apply (for example the UK GDPR/EU GDPR), you may have additional rights described below.</p>"

             + "<h3><b>5. Sharing and third parties</b></h3>"
             + "<p>We may share data with:</p>"
             + "<ul>"
             + "<li>Service providers who perform functions on our behalf (hosting, analytics, crash reporting, push notifications, maps/data providers).</li>"
             + "<li>Law enforcement or regulators when required by law or to protect rights and safety.</li>"
             + "<li>Aggregated or anonymised datasets which do not identify you personally.</li>"
             + "</ul>"
             + "<p>We do not sell or monetise personal data. Third parties may collect information independently when you interact with their services (for example map SDKs). We are not responsible for third-party practices.</p>"

             + "<h3><b>6. Data retention</b></h3>"
             + "<p>We retain user-submitted reports and associated metadata for operational and analytics purposes. Retention periods vary depending on the type of data. We will delete or anonymise data where required by law or upon a valid deletion request, subject to legal or operational constraints.</p>"

             + "<h3><b>7. Your rights (where applicable)</b></h3>"
             + "<p>If data protection laws in your jurisdiction apply to you, you may have the right to:</p>"
             + "<ul>"
             + "<li>Access the personal data we hold about you.</li>"
             + "<li>Request rectification of inaccurate personal data.</li>"
             + "<li>Request deletion of personal data (in some cases we may keep anonymised records for analytics or legal reasons).</li>"
             + "<li>Object to or restrict processing in certain circumstances.</li>"
             + "<li>Obtain a copy of personal data in a machine-readable format (data portability).</li>"
             + "</ul>"
             + "<p>To exercise these rights, contact us at <b>privacy@contact.example</b>. We may need to verify your identity before fulfilling certain requests.</p>"

             + "<h3><b>8. How we protect your data</b></h3>"
             + "<p>We implement commercially reasonable security measures to protect data from unauthorised access or disclosure. No method of transmission or storage is completely secure, so we cannot guarantee absolute security. If we become aware of a data breach we will take steps required by law and notify affected users where required.</p>"

             + "<h3><b>9. International transfers</b></h3>"
             + "<p>Data we collect may be stored and processed in the country where our servers or service providers are located. By using the App you consent to transfer of information to countries outside your country of residence which may have different data protection rules. We will take reasonable steps to ensure appropriate safeguards are in place.</p>"

             + "<h3><b>10. Children</b></h3>"
             + "<p>The App is not directed to children under the age of 13 (or higher minimum age as required by local law). We do not knowingly collect personal data from children. If you believe we have inadvertently collected information about a child, contact us and we will take steps to delete the information.</p>"

             + "<h3><b>11. Law enforcement, disputes and disclosure</b></h3>"
             + "<p>We may disclose data to comply with legal obligations, protect the rights and safety of users or others, and to investigate fraud or security issues.</p>"

             + "<h3><b>12. Options and controls</b></h3>"
             + "<ul>"
             + "<li>You can disable location permissions for the App in your device settings (note: this will reduce functionality).</li>"
             + "<li>If you contact support and provide personal information, you can request that we delete that information as described above.</li>"
             + "</ul>"

             + "<h3><b>13. Cookies and local storage</b></h3>"
             + "<p>The App may store small pieces of data locally on your device (preferences, caches, downloaded fixed-camera database) to improve performance and provide offline functionality. This data is stored on your device and is not transmitted unless required for app operation or you opt to share it.</p>"

             + "<h3><b>14. Changes to this Privacy Policy</b></h3>"
             + "<p>We may update this Privacy Policy from time to time. When we make material changes we will update the Effective Date above and, where appropriate, provide notice in the App. Continued use after changes means you accept the updated policy.</p>"

             + "<h3><b>15. Contact and data controller</b></h3>"
             + "<p>If you have questions, complaints, or wish to exercise your data rights, contact: <b>privacy@contact.example</b></p>"
             + "<p>If you are located in a jurisdiction with a data protection authority, you may also have the right to lodge a complaint with your local regulator.</p>"

             + "<h3><b>16. Data associated with reports (important notice)</b></h3>"
             + "<p>Reports you submit (including location, type and notes) are intended for sharing with other users. If you later change your mind, contact us and we will assess whether we can remove your specific report from public view. We cannot guarantee removal from third-party caches or from copies already downloaded by other users.</p>"

             + "<h3><b>17. Third-party links and services</b></h3>"
             + "<p>The App may link to third-party services (maps, data providers). Those services have their own terms and privacy policies. We are not responsible for the content or practices of those third parties.</p>"

             + "<h3><b>18. Retention of anonymised/aggregated data</b></h3>"
             + "<p>We may retain aggregated or anonymised datasets derived from user data for research, product improvement, or distribution. Aggregated/anonymised data cannot reasonably be used to identify you.</p>"

             + "<h3><b>19. International users</b></h3>"
             + "<p>By using the App you consent to the transfer, storage and processing of your data in the countries where our service providers operate. Local laws may differ from your home country.</p>"

             + "<p><b>Notice:</b> This Privacy Policy is provided as a general template and does not constitute legal advice. It is recommended you review and adapt this policy with qualified legal counsel to ensure compliance with local laws (for example, the UK GDPR, EU GDPR, or other applicable privacy regulations).</p>"

             + "<p>End of Privacy Policy.</p>";
    }
}
