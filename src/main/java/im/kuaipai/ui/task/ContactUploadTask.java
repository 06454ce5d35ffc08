/*
 * Reads every phone number in the contacts provider on a background thread, normalizes it, and
 * sends the whole list to the server in one blocking call. The result is true only when the server
 * answers true. An empty list, a null or false answer and any exception all give false.
 */
package im.kuaipai.ui.task;

import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belvinor.flying.log.Logger;

import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.utils.ContextUtil;
import im.kuaipai.net.AppDataLayer;

/**
 * Uploads the phone contacts (READ_CONTACTS must be granted) as a JSON array of {name, phone}.
 * Only a successful upload sets the uploaded flag, so a failed one is tried again on a later start.
 */
public class ContactUploadTask extends AsyncTask<Void, Void, Boolean> {

    private final Logger logger = Logger.getInstance(ContactUploadTask.class.getSimpleName());

    @Override
    protected Boolean doInBackground(Void... params) {
        JSONArray contacts = new JSONArray();
        Cursor cursor = null;
        try {
            // The Phone table has one row per number, so a contact with two numbers gives two
            // entries.
            cursor = ContextUtil.getAppContext().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String phone = cursor.getString(1);
                if (!TextUtils.isEmpty(phone)) {
                    JSONObject contact = new JSONObject();
                    contact.put("name", cursor.getString(0));
                    // Keeps only digits and plus signs: "+1 (555) 010-2030" becomes
                    // "+15550102030".
                    contact.put("phone", phone.replaceAll("[^0-9+]", ""));
                    contacts.add(contact);
                }
            }
            if (contacts.isEmpty()) {
                return false;
            }
            String data = contacts.toJSONString();
            // Blocking works here because doInBackground runs off the main thread. An observable
            // that completes without a value throws, and the catch below turns that into false.
            Boolean result = AppDataLayer.getInstance().getUserManager().uploadContactsAction(data)
                    .toBlocking().first();
            if (result != null && result) {
                PreferenceUtils.setHasUploadedPhones(true);
                // The JSON that was sent is stored along with the flag.
                PreferenceUtils.setUploadedPhones(data);
                return true;
            }
        } catch (Exception e) {
            logger.e("[ContactUploadTask]error", e);
        } finally {
            // Closed on every path, including the early returns.
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
