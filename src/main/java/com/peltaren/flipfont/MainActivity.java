/*
 * Main screen that lists the stored fonts, adds fonts picked from documents, renames and deletes
 * them, and builds an APK from them. Each font is kept by Commands as a pair of files, an XML
 * entry and a font file, both keyed by a file name taken from the current time in milliseconds.
 * Every file operation runs in a LoadFontTask off the UI thread, and the task posts its changes to
 * fontFiles back to the main thread through the shared handler. Saving builds and signs the APK
 * with ApkGenerator and then copies it into a document the user creates.
 */
package com.peltaren.flipfont;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Request code for the document picker that adds fonts; onActivityResult matches on it.
     */
    private final int REQUEST_CODE_PICK_FONT_TO_OPEN = 2;
    /**
     * Request code for the document creator that receives the saved APK.
     */
    private final int REQUEST_CODE_PICK_APK_TO_CREATE = 3;
    /**
     * Backing list shared with adapter; it is only changed on the main thread through
     * LoadFontTask.changeList.
     */
    private List<FontFile> fontFiles;
    private FontFileAdapter adapter;
    private Commands commands;
    private AlertDialog alertDialog;
    private EditText displayNameEditText;
    /**
     * Created on the main thread, so its posts run there; the task uses it for list and dialog
     * updates.
     */
    private Handler handler;
    private ListView listView;
    private Button fontSettingsButton, saveButton;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        commands = new Commands(this);
        handler = new Handler();

        findViews();
        setListeners();

        fontFiles = new ArrayList<FontFile>();
        adapter = new FontFileAdapter(this, android.R.layout.simple_list_item_1, fontFiles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // With no XML directory yet, the template is set up first; otherwise the existing entries
        // are read into the list.
        if (!commands.getXmlDirPath().exists()) {
            new LoadFontTask(LoadFontTask.MODE_LOAD_TEMPLATE).execute();
        } else {
            new LoadFontTask(LoadFontTask.MODE_LOAD_FONT_LIST).execute();
        }
    }

    private void findViews() {
        listView = findViewById(R.id.listView1);
        fontSettingsButton = findViewById(R.id.button1);
        saveButton = findViewById(R.id.button2);
        fab = findViewById(R.id.fab);
    }

    private void setListeners() {
        fontSettingsButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        fab.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position one past the last font has no entry, so the click is ignored.
        if (position == fontFiles.size()) {
            return;
        }
        final FontFile font = fontFiles.get(position);
        final String fontName = font.getFileName();
        final String displayName = font.getDisplayName();
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.edittext_dialog, null);
        // Kept in a field because the OK handler and onFocusChange read the dialog and its field
        // later.
        displayNameEditText = dialogView.findViewById(R.id.editText1);
        displayNameEditText.setText(displayName);
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.diplayName)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newDisplayName = displayNameEditText.getText().toString();
                        // Only a changed name starts a task; the params follow MODE_UPDATE_NAME's
                        // order of position, file name, new name.
                        if (!displayName.equals(newDisplayName)) {
                            new LoadFontTask(LoadFontTask.MODE_UPDATE_NAME).execute(position, fontName, newDisplayName);
                        }
                    }
                }).setView(dialogView)
                .create();
        // Showing the keyboard needs the dialog's window, which onFocusChange reaches through the
        // alertDialog field set just above.
        displayNameEditText.setOnFocusChangeListener(this);
        displayNameEditText.requestFocus();
        alertDialog.show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        if (position == fontFiles.size()) {
            return false;
        }
        final String fontName = fontFiles.get(position).getFileName();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.do_you_delete);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Params follow MODE_DELETE_FONT's order of position, then file name.
                new LoadFontTask(LoadFontTask.MODE_DELETE_FONT).execute(position, fontName);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setCancelable(false);
        builder.show();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == fontSettingsButton) {
            Intent intent = new Intent();
            // Opens the system's font chooser by explicit component; where it doesn't exist,
            // startActivity throws and display settings open instead.
            intent.setClassName("com.android.settings", "com.android.settings.flipfont.FontListProgressActivity");
            intent.setAction(Intent.ACTION_MAIN);
            try {
                startActivity(intent);
            } catch (Exception e) {
                startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
            }
        } else if (v == saveButton) {
            // An APK with no fonts is refused before the confirmation dialog.
            if (fontFiles.size() == 0) {
                Toast.makeText(this, R.string.please_add_font, Toast.LENGTH_LONG).show();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.save_apk_confirmination);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The user picks where the APK goes; the result comes back with
                    // REQUEST_CODE_PICK_APK_TO_CREATE.
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("application/vnd.android.package-archive");
					intent.putExtra(Intent.EXTRA_TITLE, "flipfonts.apk");
                    startActivityForResult(intent, REQUEST_CODE_PICK_APK_TO_CREATE);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setCancelable(false);
            builder.show();
        } else if (v == fab) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any type is accepted here; whether a file is a font is only checked after it is
            // copied, by parsing it.
            intent.setType("*/*");
            // With several files picked the result carries them as ClipData; with one it may come
            // as a single data Uri.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, REQUEST_CODE_PICK_FONT_TO_OPEN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.edittext_dialog, null);
            displayNameEditText = dialogView.findViewById(R.id.editText1);
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.diplayName)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String path = data.getStringExtra("path");
                            // The current time in milliseconds, as a decimal string, becomes the
                            // font's file key.
                            String fileName = String.valueOf(Calendar.getInstance().getTimeInMillis());
                            String displayName = displayNameEditText.getText().toString();
                            loadFont(path, fileName, displayName);
                        }
                    }).setView(dialogView)
                    .create();
            displayNameEditText.setOnFocusChangeListener(this);
            displayNameEditText.requestFocus();
            alertDialog.show();
        } else if (requestCode == REQUEST_CODE_PICK_FONT_TO_OPEN && resultCode == RESULT_OK) {
            // ClipData is checked first, so a multi-pick result goes to MODE_CHECK_FONTS and a
            // single Uri to MODE_CHECK_FONT.
            if (data.getClipData() != null) {
                new LoadFontTask(LoadFontTask.MODE_CHECK_FONTS).execute(data.getClipData());
            } else if (data.getData() != null) {
                new LoadFontTask(LoadFontTask.MODE_CHECK_FONT).execute(data.getData());
            }
        } else if (requestCode == REQUEST_CODE_PICK_APK_TO_CREATE && resultCode == RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				try {
					// The stream is opened here and handed to the task, which writes the built APK
					// into it. If opening fails, no task starts and the failure is shown.
					OutputStream os = getContentResolver().openOutputStream(uri);
					new LoadFontTask(LoadFontTask.MODE_SAVE_FONT).execute(os);
				} catch (Exception e) {
					Toast.makeText(this, R.string.failed_to_generate, Toast.LENGTH_LONG).show();
				}
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Makes the keyboard show as soon as the name field gets focus in the dialog.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void loadFont(String path, String fileName, String displayName) {
        // An empty display name is refused with a toast, and no task starts.
        if (displayName.length() == 0) {
            Toast.makeText(this, R.string.input_diplayName, Toast.LENGTH_LONG).show();
            return;
        }
        // Params follow MODE_LOAD_FONT's order of source path, file key, display name.
        new LoadFontTask(LoadFontTask.MODE_LOAD_FONT).execute(path, fileName, displayName);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.input, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setTitle(R.string.help);
            TextView textView = new TextView(this);
            commands.setHtmlToTextView(textView);
            builder.setView(textView);
            builder.show();
        }
        // Both branches fall through to the superclass result, so the item is not reported as
        // consumed here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs one file operation off the UI thread behind a modal spinner. The mode picks the
     * operation and fixes the order of params. fontFiles is changed on the main thread through
     * changeList, which tells the adapter at once.
     */
    private class LoadFontTask extends AsyncTask<Object, Void, Void> {
        public static final int MODE_LOAD_TEMPLATE = 0;
        public static final int MODE_LOAD_FONT = 1;
        public static final int MODE_LOAD_FONT_LIST = 2;
        public static final int MODE_UPDATE_NAME = 3;
        public static final int MODE_DELETE_FONT = 4;
        public static final int MODE_INSTALL_FONT = 5;
        public static final int MODE_CHECK_FONT = 6;
        public static final int MODE_CHECK_FONTS = 7;
        public static final int MODE_SAVE_FONT = 8;
        /**
         * Chosen at construction; doInBackground and onPostExecute both branch on it.
         */
        private int mode;
        /**
         * Modal spinner shown in onPreExecute and dismissed in onPostExecute.
         */
        ProgressDialog dialog;
        /**
         * Success count, set in the background and read in onPostExecute: 0 or 1 for a single font
         * or a save, the number of fonts added for a multi-pick.
         */
        int succ;

        public LoadFontTask(int mode) {
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(R.string.please_wait);
            dialog.setMessage("");
            dialog.show();
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Each case casts params in the order its caller passed them; a wrong order fails with
            // ClassCastException.
            switch (mode) {
                case MODE_LOAD_TEMPLATE:
                    loadTemplate();
                    break;
                case MODE_LOAD_FONT:
                    loadFont((String) params[0], (String) params[1], (String) params[2]);
                    break;
                case MODE_LOAD_FONT_LIST:
                    loadFontList();
                    break;
                case MODE_UPDATE_NAME:
                    updateDisplayName((int) params[0], (String) params[1], (String) params[2]);
                    break;
                case MODE_DELETE_FONT:
                    deleteFont((int) params[0], (String) params[1]);
                    break;
                case MODE_INSTALL_FONT:
                    generateApk();
                    break;
                case MODE_CHECK_FONT:
                    checkFont((Uri) params[0]);
                    break;
                case MODE_CHECK_FONTS:
                    checkFonts((ClipData) params[0]);
                    break;
                case MODE_SAVE_FONT:
                    generateApk();
                    // MODE_SAVE_FONT is the last case, so it needs no break; the APK must exist
                    // before copyApk reads it.
                    copyApk((OutputStream) params[0]);
            }
            // Every mode except install adds an 800 ms pause before onPostExecute dismisses the
            // spinner.
            if (mode != MODE_INSTALL_FONT) {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        private void loadTemplate() {
            setDialogMessage(R.string.initializing);
            commands.loadTemplate();
        }

        private void loadFont(String path, String fileName, String displayName) {
            setDialogMessage(R.string.loading);
            // The XML entry is written before the font file is copied under the same key.
            commands.generateXml(fileName, displayName);
            commands.copyFile(new File(path), commands.getFontPath(fileName));
            changeList(() -> fontFiles.add(new FontFile(fileName, displayName)));
        }

        private void checkFont(Uri uri) {
            setDialogMessage(R.string.loading);
            succ = 0;
            // Every picked file goes through the same cache file, overwritten on each copy and
            // deleted once the font is stored.
            File cache = commands.getExCachePath("tmp.ttf");
            boolean success = false;
            try {
                InputStream is = getContentResolver().openInputStream(uri);
                success = commands.copyFileFromIs(is, cache);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            if (!success) {
                return;
            }
            // A null name means neither FontBox parse worked, so the file is treated as not a font
            // and succ stays 0.
            String fontName = FontUtils.loadFontName(cache);
            if (fontName == null) {
                return;
            }
            String fileName = String.valueOf(Calendar.getInstance().getTimeInMillis());
            commands.generateXml(fileName, fontName);
            commands.copyFile(cache, commands.getFontPath(fileName));
            cache.delete();
            changeList(() -> fontFiles.add(new FontFile(fileName, fontName)));
            // Set only after the font is stored and the list change is posted.
            succ = 1;
        }

        private void checkFonts(ClipData clipData) {
            setDialogMessage(R.string.loading);
            succ = 0;
            int itemCount = clipData.getItemCount();
            // Items are handled in order; the first one that can't be opened, copied or parsed
            // ends the loop, and fonts added before it stay.
            for (int i = 0; i < itemCount; i++) {
                File cache = commands.getExCachePath("tmp.ttf");
                boolean success = false;
                try {
                    InputStream is = getContentResolver().openInputStream(
                            clipData.getItemAt(i).getUri());
                    success = commands.copyFileFromIs(is, cache);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                if (!success) {
                    return;
                }
                String fontName = FontUtils.loadFontName(cache);
                if (fontName == null) {
                    return;
                }
                String fileName = String.valueOf(Calendar.getInstance().getTimeInMillis());
                commands.generateXml(fileName, fontName);
                commands.copyFile(cache, commands.getFontPath(fileName));
                cache.delete();
                changeList(() -> fontFiles.add(new FontFile(fileName, fontName)));
                succ++;
            }
        }

        private void loadFontList() {
            setDialogMessage(R.string.loading);
            File[] files = commands.getXmlDirPath().listFiles();
            // Each XML file's name up to its last dot is the font key, so 1234.xml gives 1234.
            for (File file : files) {
                String fileName = file.getName();
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
                String displayName = commands.getDisplayName(fileName);
                // Entries with no display name are skipped.
                if (displayName != null) {
                    FontFile font = new FontFile(fileName, displayName);
                    changeList(() -> fontFiles.add(font));
                }
            }
        }

        private void updateDisplayName(int position, String fileName, String displayName) {
            setDialogMessage(R.string.updating);
            commands.generateXml(fileName, displayName);
            changeList(() -> {
                // Removing and inserting at the same index keeps the row where it was.
                fontFiles.remove(position);
                fontFiles.add(position, new FontFile(fileName, displayName));
            });
        }

        private void deleteFont(int position, String fileName) {
            setDialogMessage(R.string.deleting);
            // The list entry's removal is posted first, then the XML and font files go.
            changeList(() -> fontFiles.remove(position));
            commands.getXmlPath(fileName).delete();
            commands.getFontPath(fileName).delete();
        }

        private void generateApk() {
            setDialogMessage(R.string.making);
            ApkGenerator apkGenerator = new ApkGenerator(MainActivity.this);
            apkGenerator.generateZip();
            // Signing comes after the zip is built; copyApk and onPostExecute then look for
            // flipfonts.apk in the external cache.
            apkGenerator.signZip();
        }
		
		private void copyApk(OutputStream os) {
			succ = 0;
			File flipfontsApk = commands.getExCachePath("flipfonts.apk");
			try {
				InputStream is = new FileInputStream(flipfontsApk);
				// succ becomes 1 only when the copy reports success.
				succ = commands.copyFileFromIsToOs(is, os) ? 1 : 0;
			} catch (Exception e) {
				succ = 0;
				// The copy closes the chosen document's stream; when it never ran, it is closed here.
				try {
					os.close();
				} catch (Exception e2) {}
			}
		}

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // Refreshes the list once more after the work, whatever the mode.
            adapter.notifyDataSetChanged();
            if (mode == MODE_INSTALL_FONT) {
                File flipfontsApk = commands.getExCachePath("flipfonts.apk");
                if (flipfontsApk.exists()) {
                    // The authority has to match a FileProvider declared for the app, or
                    // getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(Objects.requireNonNull(getApplicationContext()),
                            "com.peltaren.flipfont.provider", flipfontsApk);
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(uri);
                    // Lets the installer read the file behind the content Uri.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    Toast.makeText(MainActivity.this, R.string.failed_to_generate, Toast.LENGTH_LONG).show();
                }
            } else if (mode == MODE_SAVE_FONT) {
				File flipfontsApk = commands.getExCachePath("flipfonts.apk");
				// Success needs both the built APK on disk and a copy that reported success.
				if (flipfontsApk.exists() && succ != 0) {
					Toast.makeText(MainActivity.this, R.string.apk_saved_successfully, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MainActivity.this, R.string.failed_to_generate, Toast.LENGTH_LONG).show();
				}
            } else if (mode == MODE_CHECK_FONT && succ == 0) {
                Toast.makeText(getApplicationContext(), R.string.not_font, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Runs the change and the adapter refresh together on the main thread, so the list view
         * never sees fontFiles changed without a refresh.
         */
        private void changeList(final Runnable change) {
            // Posted like the dialog message, as the list view reads fontFiles on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    change.run();
                    adapter.notifyDataSetChanged();
                }
            });
        }

        private void setDialogMessage(int resId) {
            // Resolves the string on the calling thread and posts only the finished text.
            setDialogMessage(getString(resId));
        }

        private void setDialogMessage(final String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The dialog is touched only here, on the main thread, even when the message
                    // comes from the background.
                    dialog.setMessage(message);
                }
            });
        }
    }
}
