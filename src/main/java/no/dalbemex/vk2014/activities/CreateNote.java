/*
 * Runs a single note editor screen. On start it reads the event last logged into and the stored
 * access token from shared preferences. When started with the isedit extra, it also reads the
 * stored selected note, whose text fills the editor. The save item sends a PUT with the note id
 * for an edit, or a POST with the conference id for a new note, through the shared Volley queue;
 * the delete item asks for confirmation and then sends a DELETE. All three requests carry the
 * token as a query parameter, share one busy flag and one queue tag, and their callbacks restore
 * the menu item, clear the flag and may set a result code and finish.
 */
package no.dalbemex.vk2014.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseDetailView;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>CreateNote</b> lets the user write a new note or edit, delete and share an existing one.
 */
public class CreateNote extends BaseDetailView {
    /**
     * Looked up once, when the menu is first inflated; the save and delete flows swap these items'
     * action views to a progress bar and back to null.
     */
    private MenuItem menuSave;
    private MenuItem menuDelete;
    /**
     * Guards onPrepareOptionsMenu, which the framework can call many times, so the menu is
     * inflated and its items looked up only once.
     */
    private boolean optionsMenuInflated = false;

    /**
     * Server id of the note being edited, read from the stored selected note and used in the
     * delete URL and the update body; it stays null for a new note.
     */
    private String noteId;
    private EditText editnote;
    /**
     * Editor text captured when save is tapped; the request bodies and, after a successful update,
     * originalContent are filled from this value.
     */
    private String thenotetext;

    private EventItem eventItem;

    /**
     * Event object read from preferences; it only feeds EventItem, which supplies confId.
     */
    private JSONObject lastLoggedIntoEvent;
    private JSONObject selectedNote;
    /**
     * Access token appended to every request URL as access_token; it stays null if the stored
     * object cannot be read.
     */
    private String token;
    /**
     * Conference id of the last event logged into, sent as conferenceId when a new note is posted.
     */
    private String confId;
    private boolean isedit;
    /**
     * Single busy flag shared by save and delete, so only one network action runs at a time. It is
     * set when save is tapped or the delete dialog opens, and cleared in every response and error
     * callback and when the dialog is cancelled by its "No" button, back or a tap outside.
     */
    private boolean currentlysavingongoing = false;
    /**
     * Null for a new note or when the stored note could not be read, and in both cases back leaves
     * without asking.
     */
    private String originalContent; //to check on when editing


    /**
     * Sets the shared icon on the action bar when one exists; otherwise the default icon stays.
     */
    private void addIconToMenu() {
        BitmapDrawable bmp = SharedUtils.getIcon();
        if (bmp != null) {
            getSupportActionBar().setIcon(bmp);
        }
    }



    /**
     * Builds the screen and then loads the event, the token and, for edits, the selected note; a
     * JSON failure is only printed and leaves that field null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.createnote);


        LayoutInflater inflater = LayoutInflater.from(CreateNote.this);
        customToast = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.leftmenu_title_notes));
        loader = (RelativeLayout) findViewById(R.id.loadingPanel);
        addIconToMenu();
        // The loading panel starts hidden; network progress is shown on the menu items instead.
        hideLoader();


        customToast = getLayoutInflater().inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
        Bundle extras = getIntent().getExtras();

        // isedit is read from the extras on every start, also when the activity is recreated from
        // saved state, since the intent is kept.
        if (extras == null) {
            isedit = false;
        } else {
            isedit = extras.getBoolean("isedit");
        }


        // Without an application context nothing can be read from preferences, so the screen
        // closes at once.
        if (getApplicationContext() == null) {
            finish();
        } else {
            try {
                this.lastLoggedIntoEvent = JSONSharedPreferences.loadJSONObject(getApplicationContext(), "eventlastloggedinto", "lastloggedinto");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // EventItem is built even when the load above failed and lastLoggedIntoEvent is still
            // null.
            this.eventItem = new EventItem(lastLoggedIntoEvent);
            this.confId = eventItem.getConfId();
            this.token = null;
            try {
                token = JSONSharedPreferences.loadJSONObject(CreateNote.this, "accesstoken", "access").getString("access_token");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            editnote = (EditText) findViewById(R.id.editNote);
            if (isedit) {
                try {

                    // The note is read from its own preferences store rather than from the intent;
                    // its text becomes both the editor content and originalContent, so back
                    // compares against it.
                    selectedNote = JSONSharedPreferences.loadJSONObject(getApplicationContext(), "selectedNote", "selectno");
                    String content = selectedNote.getString("text");
                    originalContent = content;
                    noteId = selectedNote.getString("id");

                    editnote.setText(content);
                    // Linkify.ALL turns web addresses, email addresses, phone numbers and map
                    // addresses in the loaded text into clickable spans.
                    Linkify.addLinks(editnote, Linkify.ALL);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Offline mode only produces a warning here; each menu action checks connectivity
            // again before sending anything.
            if (!isConnected()) {
                showErrorMessage(getResources().getString(R.string.warning_offline_feature_limited));
            }

        }
    }


    @Override
    protected void onDestroy() {
        // Every request from this screen is queued under its own tag, so closing the screen
        // drops all in-flight saves and deletes together, but not the Notes list's refresh that
        // its result asked for.
        ApplicationController.getInstance().cancelPendingRequests("createnote");
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!optionsMenuInflated) {
            MenuInflater inflater = getMenuInflater();
            // Edit mode uses its own menu resource; both item lookups below run against whichever
            // resource was inflated.
            if (isedit) {
                inflater.inflate(R.menu.notesmenu_edit, menu);
            } else {
                inflater.inflate(R.menu.notesmenu, menu);
            }
            optionsMenuInflated = true;
            menuSave = menu.findItem(R.id.action_notes_save);
            menuDelete = menu.findItem(R.id.action_notes_delete);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is routed through onBackPressed, so unsaved text triggers the same prompt as
                // the back key.
                onBackPressed();
                break;
            case R.id.action_notes_save:
                if (isConnected()) {
                    thenotetext = editnote.getText().toString();
                    // An empty editor is refused before any request. For example "" has length 0
                    // and shows note_is_empty, while text made only of spaces still has a length
                    // above 0 and is sent.
                    if (thenotetext.length() > 0) {
                        //dismiss the keyboard
                        View cview = this.getCurrentFocus();
                        // Hides the keyboard only when an EditText holds focus, so the progress
                        // view and any message are not covered.
                        if (cview != null && cview instanceof EditText) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        hideLoader();


                        if (isedit) {

                            // A repeated tap while a save is in flight is dropped. The progress
                            // view replaces the save icon until a response or error callback
                            // restores it.
                            if (!currentlysavingongoing) {
                                MenuItemCompat.setActionView(menuSave, R.layout.actionbar_indeterminate_progressbar);
                                currentlysavingongoing = true;
                                updatenote();
                            }


                        } else {
                            if (!currentlysavingongoing) {
                                MenuItemCompat.setActionView(menuSave, R.layout.actionbar_indeterminate_progressbar);
                                currentlysavingongoing = true;
                                postVolleyNote();

                            }
                        }
                    } else {
                        Log.i("qnekt", "text är noll");
                        showErrorMessage(getResources().getString(R.string.note_is_empty));
                    }
                } else {
                    showErrorMessage(getResources().getString(R.string.error_you_are_in_offlinemode));
                }
                break;
            case R.id.action_notes_delete:
                if (isConnected()) {
                    if (!currentlysavingongoing) {
                        currentlysavingongoing = true;
                        AlertDialog.Builder alert = new AlertDialog.Builder(CreateNote.this);
                        alert.setTitle(getResources().getString(R.string.title_delete_note));
                        alert.setMessage(getResources().getString(R.string.message_delete_note_confirm));
                        alert.setPositiveButton(getResources().getString(R.string.global_yes), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();
                                Log.i("qnekt", "innan snurra på delete knapp");

                                // Progress appears on the delete item only after Yes. The busy
                                // flag stays set until the callbacks in deleteNote clear it.
                                MenuItemCompat.setActionView(menuDelete, R.layout.actionbar_indeterminate_progressbar);

                                deleteNote();

                            }
                        });
                        alert.setNegativeButton(getResources().getString(R.string.global_no), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                currentlysavingongoing = false;
                                // cancel() also triggers the OnCancelListener below, so No clears
                                // the flag through both paths.
                                dialog.cancel();
                            }
                        });
                        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                currentlysavingongoing = false;
                            }
                        });

                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }
                } else {
                    showErrorMessage(getResources().getString(R.string.error_you_are_in_offlinemode));
                }
                break;
            // Sharing needs no network and uses the current editor text, whether or not it has
            // been saved.
            case R.id.action_notes_share:

                String thecontent = editnote.getText().toString();
                if (thecontent.length() > 0) {
                    String thetitle;
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = thecontent;
                    // The subject is the text up to the first space. For example "Buy milk today"
                    // gives the subject "Buy", text with no space is used whole, and a leading
                    // space gives an empty subject because indexOf returns 0.
                    if (shareBody.contains(" ")) {
                        int i = shareBody.indexOf(" ");
                        thetitle = shareBody.substring(0, i);
                    } else {
                        thetitle = shareBody;
                    }
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, thetitle);
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_with)));

                } else {
                    showErrorMessage(getResources().getString(R.string.note_is_empty));
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    /**
     * For a new note it asks only if the editor is non-empty. For an edit it asks only if the text
     * differs from originalContent.
     */
    @Override
    public void onBackPressed() {
        if (!isedit) {
            if (editnote.getText().length() != 0) {
                showAlertAskSave();
            } else {
                super.onBackPressed();
            }
        } else {
            if (originalContent != null) {
                if (!originalContent.equals(editnote.getText().toString())) {
                    showAlertAskSave();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }


    /**
     * Yes closes the screen without saving anything; No only dismisses the dialog and keeps the
     * editor open.
     */
    private void showAlertAskSave() {
        AlertDialog.Builder alert = new AlertDialog.Builder(CreateNote.this);
        alert.setTitle(getResources().getString(R.string.notes_finish_without_saving));
        alert.setPositiveButton(getResources().getString(R.string.global_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
                finish();; //just finish this
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.global_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }


    /**
     * Sends a DELETE for noteId with no body. Only a message field equal to "Note deleted" counts
     * as success; any other value, or a missing field, shows the failure message and keeps the
     * screen open.
     */
    private void deleteNote() {
        String url = SharedUtils.steadyBaseUrl + "me/note/" + noteId + "?access_token=" + token;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The progress view and busy flag are reset before the body is checked, so
                        // every response path frees the delete item again.
                        MenuItemCompat.setActionView(menuDelete, null);
                        currentlysavingongoing = false;
                        hideLoader();
                        try {
                            if (response.getString("message").equals("Note deleted")) {
                                finishthisfromdelete();
                            } else {
                                showErrorMessage(getResources().getString(R.string.note_could_not_be_deleted));
                            }
                        } catch (JSONException e) {
                            showErrorMessage(getResources().getString(R.string.note_could_not_be_deleted));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error resets the same state and shows the text that
                // VolleyErrorHelper builds from the error.
                VolleyLog.e("Error: ", error.getMessage());
                MenuItemCompat.setActionView(menuDelete, null);
                currentlysavingongoing = false;
                hideLoader();
                showErrorMessage(VolleyErrorHelper.getMessage(error, getApplicationContext()));
            }
        });
        ApplicationController.getInstance().addToRequestQueue(req, "createnote");
    }


    /**
     * Result code 33 sets a delete apart from a save, which returns 32.
     */
    private void finishthisfromdelete() {
        setResult(33);
        this.finish();
    }


    /**
     * PUTs the captured text with noteId in the JSON body. The response body is not inspected, so
     * any success callback counts as saved.
     */
    private void updatenote() {
        String url = SharedUtils.steadyBaseUrl + "me/note?access_token=" + token;
        Map<String, String> params = new HashMap<String, String>();
        params.put("text", thenotetext);
        params.put("noteId", noteId);
        // The map becomes the JSON body, with the keys text and noteId holding the captured text
        // and the note id.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT, url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        MenuItemCompat.setActionView(menuSave, null);
                        hideLoader();
                        currentlysavingongoing = false;
                        // Set once the update is saved, so a later back press compares against
                        // the text last saved, not the text first loaded.
                        originalContent = thenotetext;
                        // For an edit this shows a success message and keeps the screen open, so
                        // the user can go on editing the saved text.
                        finishthisthing();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                currentlysavingongoing = false;
                MenuItemCompat.setActionView(menuSave, null);
                hideLoader();
                showErrorMessage(VolleyErrorHelper.getMessage(error, getApplicationContext()));
            }
        });
        ApplicationController.getInstance().addToRequestQueue(req, "createnote");
    }


    /**
     * The constructor without a method argument sends a POST, because Volley chooses POST whenever
     * the JSON body is non-null.
     */
    private void postVolleyNote() {
        String url = SharedUtils.steadyBaseUrl + "me/note?access_token=" + token;
        Map<String, String> params = new HashMap<String, String>();
        params.put("text", thenotetext);
        params.put("conferenceId", confId);
        JsonObjectRequest req = new JsonObjectRequest(url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Any JSONException in this block, from toString or from a missing
                            // userId, jumps to the catch, which only prints it.
                            VolleyLog.v("Response:%n %s", response.toString(4));
                            MenuItemCompat.setActionView(menuSave, null);
                            /*we get result, check if the userid isnt null*/
                            JSONObject thenote = response;
                            // getString renders a JSON null as the text "null", and that value is
                            // treated as a failed save and reported as a server error.
                            String userid = thenote.getString("userId");
                            if (userid.equals("null") || userid == null) {
                                hideLoader();
                                showErrorMessage(getResources().getString(R.string.error_server_response));
                                currentlysavingongoing = false;
                            } else {
                                hideLoader();
                                if (thenote != null) {
                                    currentlysavingongoing = false;
                                    finishthisthing();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                currentlysavingongoing = false;
                MenuItemCompat.setActionView(menuSave, null);
                hideLoader();
                showErrorMessage(VolleyErrorHelper.getMessage(error, getApplicationContext()));
            }
        });
        ApplicationController.getInstance().addToRequestQueue(req, "createnote");
    }

    /**
     * Sets result 32 in both modes. A new note then closes the screen, while an edit shows a
     * success message and stays open.
     */
    private void finishthisthing() {
        setResult(32);

        if (isedit) {
            showErrorMessage(getResources().getString(R.string.notes_successfully_uploaded));
        } else {
            this.finish();
        }
    }
}
