/*
 * Builds the terms-and-conditions screen in one pass inside onCreate. It inflates the
 * activity_policy_text layout and parses the HTML string from getTermsHtml into styled text. It
 * puts that text in the policyText view and makes the close button finish the activity. Nothing is
 * kept between calls: each time the activity is created, including after a configuration change,
 * the text is parsed again from the same constant string. The layout and the two view ids it uses
 * are the ones ActivityPolicyTextBinding treats as required, but here the views are found by hand
 * with findViewById rather than through that binding.
 */
package com.seldabex.alerter;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

/**
 * Has no fields, so there is no state to save or restore. Every value on screen comes from
 * resources or from the string that getTermsHtml returns. Extends AppCompatActivity, so the screen
 * takes the AppCompat theme and works on older API levels.
 */
public class TermsActivity extends AppCompatActivity {

    /**
     * savedInstanceState is only passed on to super. The content is fixed, so none of it is read
     * here, and recreating the activity produces the same screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The findViewById calls below search the content view set here, so they only find
        // policyText and btnClosePolicy after this line has run.
        setContentView(R.layout.activity_policy_text);

        // findViewById returns null when the layout has no view with this id. The next line would
        // then fail with a NullPointerException, because nothing here checks for null.
        TextView tv = findViewById(R.id.policyText);

        // FROM_HTML_MODE_LEGACY puts a blank line between block elements such as the h2, h3, p and
        // ul blocks. The b tags become bold spans and the heading tags become larger text. Because
        // the result is a Spanned, the formatting is kept by the TextView. The LinkMovementMethod
        // set next only reacts to URLSpans, which fromHtml creates from <a href> tags. An address
        // written as plain text stays plain text, so any link meant to be tapped must be written
        // as an anchor.
        tv.setText(HtmlCompat.fromHtml(getTermsHtml(), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // Make links clickable
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Sets one color for the whole text. The markup sets no colors of its own, so headings,
        // lists and body text all take this value. ContextCompat.getColor resolves the resource
        // the same way on old and new API levels.
        tv.setTextColor(ContextCompat.getColor(this, R.color.policy_text));

        // Finds the button and wires it in one expression, so a layout without btnClosePolicy
        // throws here. finish() closes this screen and returns to whichever activity started it.
        findViewById(R.id.btnClosePolicy).setOnClickListener(v -> finish());
    }

    /**
     * Returns the whole document as one HTML string. Every part is a literal, so the + chain is a
     * compile-time constant and costs nothing at run time. Because the text is parsed as HTML, a
     * literal ampersand must be written as &amp; and symbols as entities such as &copy;. Double
     * quotes need a backslash for Java, and non-ASCII characters such as the dash in section 6 are
     * written as Unicode escapes. Section 16 tells users the effective date at the top changes
     * with each update, so edit the date together with the terms.
     */
    private String getTermsHtml() {
        // Full Terms & Conditions HTML inline.
        return "<h2><b>Terms &amp; Conditions</b></h2>" +
                "<p><b>Effective date:</b> November 10, 2025</p>" +

                "<h3><b>Introduction</b></h3>" +
                "<p>Speed Camera Alerter UK (the \"App\") is provided by the operators/developers of Speed Camera Alerter. The App provides a map and alerts for fixed and mobile speed camera locations, allows users to submit reports (crowd-sourced reports) of cameras or speed enforcement activity, and can download and use a database of known fixed camera locations for offline use. These Terms &amp; Conditions (\"Terms\") govern your use of the App. By installing, opening, or otherwise using the App you accept and agree to be bound by these Terms. If you do not agree, do not use the App.</p>" +

                "<h3><b>1. App Description and Features</b></h3>" +
                "<ul>" +
                "<li><b>Reporting:</b> Users can submit reports about fixed or mobile cameras and other road hazards. Reports are crowd-sourced and may be visible to other users.</li>" +
                "<li><b>Fixed camera database:</b> The App may download an official or curated database of fixed camera locations to provide offline alerts.</li>" +
                "<li><b>Notifications and alerts:</b> The App can issue audible/visual alerts based on device location and user settings.</li>" +
                "<li><b>Paid features:</b> The App may offer paid upgrades or subscriptions to unlock additional features.</li>" +
                "</ul>" +

                "<h3><b>2. User Conduct and Reporting Rules</b></h3>" +
                "<p>- When submitting reports you represent that the information you provide is accurate to the best of your knowledge.</p>" +
                "<p>- Only make reports when it is safe to do so and in compliance with applicable laws and road rules. If you are driving, stop in a safe place before interacting with the App, or have a passenger submit the report.</p>" +
                "<p>- Do not submit false, misleading, defamatory, abusive, or illegal content. We reserve the right to remove or de-prioritize reports that are malicious, inaccurate, or violate these Terms.</p>" +
                "<p>- You are responsible for the content you submit. Do not include personal data about other persons without their consent.</p>" +

                "<h3><b>3. Crowd-sourced Data and Moderation</b></h3>" +
                "<p>Reports from users are not independently verified by the App unless expressly stated. We may perform automated filtering and manual moderation to reduce spam and abuse, but we do not guarantee any report is accurate. We may aggregate reports from multiple users, merge duplicates, or discard reports that appear false or malicious.</p>" +

                "<h3><b>4. Fixed Camera Database</b></h3>" +
                "<p>The App may download and use a fixed camera database sourced from public data, third parties, or curated datasets. The presence of a location in the database is not a guarantee of a camera's presence or operation. The database may be updated periodically; you agree that the App may download updates over the network. If you rely on offline copies, those copies may become out-of-date.</p>" +

                "<h3><b>5. No Warranty and Accuracy Disclaimer</b></h3>" +
                "<p><b>THE APP IS PROVIDED \"AS IS\" AND \"AS AVAILABLE\" WITHOUT WARRANTIES OF ANY KIND.</b> WHILE WE AIM TO PROVIDE HELPFUL AND ACCURATE INFORMATION, THE APP MAY PROVIDE INCORRECT OR OUT-OF-DATE SPEED LIMITS, CAMERA LOCATIONS, OR ALERTS. YOU MUST NOT RELY SOLELY ON THE APP FOR NAVIGATION, SPEED COMPLIANCE, OR SAFETY. ALWAYS OBEY ROAD SIGNS, SPEED LIMITS, AND LAW ENFORCEMENT. WE ARE NOT RESPONSIBLE FOR ANY LOSS, DAMAGE, FINE, PENALTY, INJURY, OR DEATH THAT RESULTS FROM YOUR USE OF, OR RELIANCE ON, THE APP.</p>" +

                "<h3><b>6. Use While Driving / Safety</b></h3>" +
                "<p>You are solely responsible for operating your vehicle safely. Do not interact with the App in a way that distracts you from driving. Only make reports when it is safe to do so and in compliance with local law\u2014pull over to a safe place or have a passenger submit the report. Configure audio alerts, voice feedback, and UI in a way that keeps you safe and compliant with applicable laws. The developer is not responsible for driver distraction.</p>" +

                "<h3><b>7. Location and Permission Data</b></h3>" +
                "<p>The App requires location permission to provide alerts. By granting location permissions you allow the App to access device location while the App is running (or as permitted by the OS). The App may also store or transmit anonymous diagnostic information and crash reports to help improve the service. See the Privacy Policy for details.</p>" +

                "<h3><b>8. Third-party Services</b></h3>" +
                "<p>The App may incorporate or use third-party services such as Google Play services, Firebase, and analytics providers. These third parties may collect information according to their own terms and privacy policies. You should review those policies when applicable. The developer is not responsible for third-party practices.</p>" +

                "<h3><b>9. In-app Purchases, Subscriptions, and Refunds</b></h3>" +
                "<p>Paid features and subscriptions are provided via the platform store (Google Play). Purchases are subject to the store's terms and refund/rebilling policies. The App developer may provide instructions for support and refunds but cannot override the store's policies. Subscription terms (billing period, renewal, cancellation) will be clearly presented at purchase.</p>" +

                "<h3><b>10. Intellectual Property</b></h3>" +
                "<p>All intellectual property rights in the App, including the App name, icons, graphics, and source code, are owned by the App developer or licensed third parties. Copyright &copy; 2025 Speed Camera Alerter UK. All rights reserved. You may not copy, modify, or redistribute the App except as expressly permitted by us.</p>" +

                "<h3><b>11. User Content License</b></h3>" +
                "<p>By submitting reports, feedback, or any other content you grant the App a non-exclusive, worldwide, royalty-free, transferable license to use, reproduce, modify, publish, translate, distribute and display that content for the purpose of operating and improving the service. You warrant you have the right to grant this license.</p>" +

                "<h3><b>12. Removal, Abuse, and Takedown</b></h3>" +
                "<p>If you believe a submitted report or other content violates your rights or is otherwise abusive, contact us at contact@mail.example with details and we will investigate and take action consistent with these Terms.</p>" +

                "<h3><b>13. Data Retention and Deletion</b></h3>" +
                "<p>We may retain crowd-sourced reports and associated metadata (timestamp, approximate location, reporter ID) for operational and analytics purposes. If you wish to request deletion of your data or have privacy concerns, contact contact@mail.example. Deletion requests will be handled in accordance with applicable law and our Privacy Policy.</p>" +

                "<h3><b>14. Limitation of Liability</b></h3>" +
                "<p>TO THE MAXIMUM EXTENT PERMITTED BY LAW, THE DEVELOPER AND ITS AFFILIATES WILL NOT BE LIABLE FOR ANY INDIRECT, INCIDENTAL, SPECIAL, CONSEQUENTIAL OR PUNITIVE DAMAGES ARISING OUT OF OR RELATED TO YOUR USE OF THE APP. THIS LIMITATION APPLIES EVEN IF THE DEVELOPER HAS BEEN ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.</p>" +

                "<h3><b>15. Indemnity</b></h3>" +
                "<p>You agree to indemnify and hold harmless the developer from any claims, liabilities, losses, damages, and expenses (including reasonable legal fees) arising from your use of the App, your violation of these Terms, or your submission of content that infringes or violates the rights of any third party.</p>" +

                "<h3><b>16. Changes to the App and Terms</b></h3>" +
                "<p>We may modify, suspend, restrict, or discontinue the App (or any part of it) at any time with or without notice. We may also update these Terms from time to time. If we update the Terms we will post the new Effective Date above. Continued use of the App after changes means you accept the updated Terms.</p>" +

                "<h3><b>17. Governing Law and Dispute Resolution</b></h3>" +
                "<p>These Terms are governed by the laws of the jurisdiction where the App operator is located, unless local law requires otherwise. Any dispute arising out of or relating to these Terms shall be subject to the exclusive jurisdiction of the courts in that jurisdiction, except where local law provides otherwise.</p>" +

                "<h3><b>18. Export Control and Compliance</b></h3>" +
                "<p>You agree to comply with all applicable export and re-export control laws and regulations. You will not use the App in any manner prohibited by such laws.</p>" +

                "<h3><b>19. Contact</b></h3>" +
                "<p>If you have questions, concerns, or requests about these Terms, please contact: <b>contact@mail.example</b></p>" +

                "<h3><b>20. Entire Agreement</b></h3>" +
                "<p>These Terms constitute the entire agreement between you and the App operator regarding the App, and supersede any prior agreements between you and the operator.</p>" +

                "<p><b>Notice:</b> This Terms &amp; Conditions text is provided as a template to help you get started. It does not constitute legal advice. Consider having these Terms reviewed by qualified legal counsel to ensure compliance with local laws and regulations, particularly if you operate in multiple countries or process personal data.</p>" +

                "<p>End of Terms.</p>";
    }
}
