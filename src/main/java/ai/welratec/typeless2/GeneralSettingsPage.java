/*
 * Builds the home, about and privacy settings pages on the hosting MainActivity and handles their
 * buttons. buildSettingsPages creates the debug row, and refreshDebugEntry does nothing until
 * then. Each version tap goes through the DebugMode counter, may show feedback in one reused
 * Toast, and then rechecks whether the debug row should show. The notice buttons join bundled
 * asset texts into one document. Withdrawal turns the profile store off and moves to the service
 * consent page. The static helpers let code outside the class reach the private handlers.
 */
package ai.welratec.typeless2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class GeneralSettingsPage extends SettingsPage {
    /**
     * Tap-count state lives as long as this page object, so counts carry across taps but not
     * across page instances.
     */
    private final DebugMode unlock=new DebugMode();
    /**
     * Kept so that a new message replaces the one on screen instead of queueing another toast;
     * cancelVersionToast also uses it.
     */
    private Toast versionToast;
    /**
     * Null until buildSettingsPages has run.
     */
    private LinearLayout debugEntry;

    public GeneralSettingsPage(MainActivity host){super(host);}

    @Override public void buildSettingsPages(){
                LinearLayout page=host.page("home",host.getString(R.string.ime_text_034),"");
                LinearLayout card=host.card(page,host.getString(R.string.settings_common));
                host.navigationRow(card,host.getString(R.string.keyboard_appearance),host.getString(R.string.keyboard_appearance_options),"appearance",R.id.open_appearance);
                host.navigationRow(card,host.getString(R.string.settings_keyboard_selection),host.getString(R.string.settings_text_261),"keyboard",R.id.open_keyboard_settings);
                host.navigationRow(card,host.getString(R.string.settings_words),host.getString(R.string.settings_text_263),"words",R.id.open_word_settings);
                host.navigationRow(card,host.getString(R.string.settings_profile),host.getString(R.string.settings_profile_actions),"profile",R.id.open_profile_settings);
                host.navigationRow(card,host.getString(R.string.settings_account),host.getString(R.string.settings_account_detail),"account",R.id.open_account);
                // The sub-pages that the navigation rows above open are built here through the
                // host's helpers.
                host.keyboardSettings.build();
                host.lexiconDialogs.build();
                host.buildProfilePage();
                host.buildAccountPage();
                card=host.card(page,host.getString(R.string.settings_about));
                card.setId(R.id.settings_about);
                View versionButton=host.button(
                        host.getString(R.string.settings_version)+"  0.9.119",this::onVersionTap);
                versionButton.setId(R.id.settings_version);
                card.addView(versionButton);
                host.navigationRow(card,host.getString(R.string.settings_setup),host.getString(R.string.settings_text_340),"setup",R.id.open_help);
                card.addView(host.button(host.getString(R.string.settings_text_337),this::showOpenSourceNotices));
                host.navigationRow(card,host.getString(R.string.settings_privacy_consent),host.getString(R.string.settings_withdrawal),"privacy",R.id.open_privacy);
                card.addView(host.button(host.getString(R.string.settings_text_285),this::showSelectionNotices));
                debugEntry=host.column();
                host.navigationRow(debugEntry,host.getString(R.string.settings_debug),host.getString(R.string.debug_description),"debug",R.id.open_debug);
                card.addView(debugEntry);
                // Sets the row's first visibility from the stored debug flag.
                refreshDebugEntry();
                page=host.page("privacy",host.getString(R.string.settings_privacy_consent),"");
                card=host.card(page,host.getString(R.string.settings_text_332));
                card.addView(host.label(host.getString(R.string.settings_text_333),15,false));
                card.addView(host.label(host.getString(R.string.settings_text_335),13,false));
                // The consent version 2 is formatted into this row's subtitle string.
                host.navigationRow(card,host.getString(R.string.settings_text_467),host.getString(R.string.settings_consent_version,Integer.valueOf(2)),"service_consent",0);
                card.addView(host.button(host.getString(R.string.settings_withdrawal),this::openWithdrawDialog));
    }

    public void cancelVersionToast(){if(versionToast!=null)versionToast.cancel();}

    public void refreshDebugEntry(){
                // Called before the pages are built, there is no row to update.
                if(debugEntry==null)return;
                boolean enabledDebug=DebugMode.enabled(host);
                debugEntry.setVisibility(enabledDebug?View.VISIBLE:View.GONE);
                // Builds the debug page on every refresh while debug mode is on, which includes
                // every later version tap.
                if(enabledDebug)host.debug.build();
    }

    private void onVersionTap(){
                // An empty string means this tap has no message to show.
                String feedback=unlock.tapVersion(host);
                if(!feedback.isEmpty()){
                    if(versionToast==null)versionToast=Toast.makeText(host,feedback,Toast.LENGTH_SHORT);
                    else{versionToast.cancel();versionToast.setText(feedback);}
                    versionToast.show();
                }
                // Runs after every tap, so the debug row appears on the very tap that turns debug
                // mode on.
                refreshDebugEntry();
    }

    public void showOpenSourceNotices(){
                // Assets appear in the document in array order.
                showNotices(host.getString(R.string.settings_text_337),new String[]{
                        "notices/COMPONENTS.txt",
                        "opus/NOTICE.txt","opus/COPYING",
                        "bigram/NOTICE.txt","bigram/LICENSE-0c-MIT.txt","bigram/LICENSE-CC-BY-4.0.txt",
                        "chewing/NOTICE.txt","chewing/COPYING","chewing/COPYING-MCBOPOMOFO",
                        "english/NOTICE.txt","english/LICENSE-SymSpell.txt","english/LICENSE-SCOWL.txt",
                        "traditional/NOTICE.txt","opencc/NOTICE.txt",
                        "traditional/LICENSE-OpenCC.txt",
                        "lingxi/NOTICE.txt","lingxi/LICENSE","lingxi/LICENSE-ONNX-Runtime.txt",
                        "fonts/NOTICE.txt","fonts/OFL-Noto-CJK.txt",
                        "notices/JAVA-LIBRARIES.txt","notices/LICENSE-Apache-2.0.txt","notices/LICENSE-BSL-1.0.txt","lingxi/ONNX-Runtime-ThirdPartyNotices.txt"
                });
    }

    public void showSelectionNotices(){
                // A shorter list, made only of the bigram, chewing and OpenCC notices that the
                // full list also contains.
                showNotices(host.getString(R.string.settings_text_285),new String[]{
                        "bigram/NOTICE.txt","bigram/LICENSE-0c-MIT.txt","bigram/LICENSE-CC-BY-4.0.txt",
                        "chewing/NOTICE.txt","chewing/COPYING","chewing/COPYING-MCBOPOMOFO",
                        "opencc/NOTICE.txt",
                        "traditional/LICENSE-OpenCC.txt"});
    }

    /** Concatenates the given asset texts; an asset that cannot be read gets an error line instead. */
    public void showNotices(String title,String[] assets){
                // Each readable asset adds its text and a blank line. A failed asset adds the
                // error prefix and its path on one line, and the loop goes on with the next asset.
                StringBuilder builder=new StringBuilder();
                for(String asset:assets){
                    try(InputStream input=host.getAssets().open(asset);
                        ByteArrayOutputStream output=new ByteArrayOutputStream()){
                        // The stream is read in 4096-byte chunks.
                        byte[] buffer=new byte[4096];
                        int count;
                        while((count=input.read(buffer))!=-1)output.write(buffer,0,count);
                        // The whole file is decoded at once after reading, so a multi-byte UTF-8
                        // character is never split at a chunk boundary.
                        builder.append(new String(output.toByteArray(),StandardCharsets.UTF_8)).append("\n\n");
                    }catch(Exception e){builder.append(host.getString(R.string.settings_text_485)).append(asset).append("\n");}
                }
                host.showDocument(title,builder.toString());
    }

    private void openWithdrawDialog(){
                // The negative button has no listener, so it only closes the dialog.
                new AlertDialog.Builder(host).setTitle(R.string.settings_text_450).setMessage(R.string.settings_text_451)
                        .setPositiveButton(R.string.settings_text_452,this::confirmWithdraw).setNegativeButton(R.string.settings_text_453,null).show();
    }

    private void confirmWithdraw(DialogInterface dialog,int which){
                // Withdrawal turns the profile store off before the consent page is shown.
                new ProfileStore(host).setEnabled(false);
                host.showPage("service_consent");
    }

    static void onVersionTap(GeneralSettingsPage page){page.onVersionTap();}

    static void showWithdrawDialog(GeneralSettingsPage page){page.openWithdrawDialog();}

    static void onWithdrawConfirmed(GeneralSettingsPage page,DialogInterface dialog,int which){page.confirmWithdraw(dialog,which);}
}
