/*
 * Shows one mountain-camera image chosen from a spinner: each load downloads the picture on a
 * background thread, rotates it 90 degrees and posts it to an ImageView on the main thread.
 * onCreateView fills mapLink with camera addresses keyed by spinner position, restores the last
 * chosen position from SharedPreferences and starts a first load. After that, the spinner
 * listener, a tap on the image and the reload button all go through updateCameraImage. Position 0
 * is a web page rather than an image, so loadGlodowka first parses it with Jsoup to find the
 * picture. The AtomicBoolean bUpdating is shared between the main thread and the download threads;
 * it is set when a load starts and cleared when the image is shown or the download fails, so tap
 * and button reloads are skipped while a load runs.
 */
package com.dralario.pogodowyalert.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.pageEnum;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CameraFragment extends Fragment implements IFrag {
    private static final String TAG = "CAM_FRAGMENT";
    /**
     * Key in SharedPreferences under which the chosen spinner position is stored; CAMERA_VIEW_2 is
     * declared alongside it.
     */
    private static final String CAMERA_VIEW_1 = "CAMERA_VIEW_1";
    private static final String CAMERA_VIEW_2 = "CAMERA_VIEW_2";
    /**
     * Maps spinner position to camera label, filled from the kamery_Tatry string array in
     * onCreateView.
     */
    SparseArray<String> mapToView = new SparseArray<>();
    /**
     * Maps spinner position to address: key 0 is an HTML page and keys 1 to 8 are image files. get
     * returns null for any position without a key.
     */
    SparseArray<String> mapLink = new SparseArray<>();
    /**
     * True while a download is in progress. The click handlers read it on the main thread and
     * worker threads write it, which is why it is atomic.
     */
    AtomicBoolean bUpdating = new AtomicBoolean(false);
    private OnFragmentInteractionListener mListener;

    private View view;
    /**
     * Static, so one value is shared by every instance; both newInstance and onCreate overwrite it
     * with the page number.
     */
    private static int position = pageEnum.KAMERY.val;
    private static pageEnum pg = pageEnum.KAMERY;

    /**
     * Returns the static page kind, so every instance reports the same value.
     */
    @Override
    public pageEnum getType() {
        return pg;
    }

    /**
     * The page number goes into the arguments Bundle, which the fragment framework keeps across
     * re-creation, so onCreate can read it back later.
     */
    public static CameraFragment newInstance(int pos) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_NUMBER", pos);
        fragment.setArguments(args);
        position = pos;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built without newInstance; position then
        // keeps whatever value it held before.
        if (getArguments() != null) {
            position = getArguments().getInt("ARG_PAGE_NUMBER");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_camera, container, false);

        // Fills disp with the display size in pixels, which is used to size the camera area.
        DisplayMetrics disp = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(disp);

        int screenHeight = disp.heightPixels;
        // The camera area is 5/3 of the screen width; for example, a 1080 px wide screen gives
        // 1800 px.
        int screenWidthWebView = (int) (disp.widthPixels * (5.0 / 3.0));

        // Fixed width, parent height, aligned to the top, with weight 1 inside a LinearLayout.
        LinearLayout.LayoutParams cameraLayout = new LinearLayout.LayoutParams(screenWidthWebView, LinearLayout.LayoutParams.MATCH_PARENT);
        cameraLayout.weight = 1;
        cameraLayout.gravity = Gravity.TOP;

        LinearLayout linearCamera = view.findViewById(R.id.llWebView);

        // entry 0 is a page holding the image, the others are direct image links
        mapLink.put(0, "http://camera-site.example/kamera2/kamera2_003.php");
        mapLink.put(1, "http://kamery.topr.pl/moko/moko_01.jpg");
        mapLink.put(2, "http://kamery.topr.pl/moko_TPN/moko_02.jpg");
        mapLink.put(3, "http://kamery.topr.pl/hala/hala.jpg");
        mapLink.put(4, "http://kamery.topr.pl/stawy1/stawy1.jpg");
        mapLink.put(5, "http://kamery.topr.pl/gasienicowa/gasie.jpg");
        mapLink.put(6, "http://kamery.topr.pl/goryczkowa/gorycz.jpg");
        mapLink.put(7, "http://kamery.topr.pl/chocholowska/chocholow.jpg");
        mapLink.put(8, "http://kamery.topr.pl/czwierchy/czwierchy.jpg");

        // The label at index i of this array shares spinner position i with mapLink key i, which
        // is how a label is tied to its address.
        String[] spinnerArray = getResources().getStringArray(R.array.kamery_Tatry);
        List<String> spinnerImg = new ArrayList<String>();

        int i = 0;
        // Copies each label into the adapter list and records it in mapToView under the same
        // index.
        for (String str : spinnerArray) {
            spinnerImg.add(str);
            mapToView.put(i, str);
            i++;
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_spinner_item, spinnerImg);
        spinnerArrayAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = view.findViewById(R.id.spinner1);
        spinner.setOnItemSelectedListener(new CameraItemSelectedListener1());
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(new CameraItemSelectedListener1());
        // Restores the saved position. When nothing has been saved yet this is 0, which selects
        // the page-based camera.
        spinner.setSelection(loadDefaultCamera(CAMERA_VIEW_1));

        // Position 0 goes on to loadGlodowka.
        updateCameraImage(loadDefaultCamera(CAMERA_VIEW_1), R.id.kamerkaWeb1); // start from saved position

        // Tapping the image reloads the selected camera; the bUpdating check drops taps that
        // arrive while a load is still running.
        final ImageView im = view.findViewById(R.id.kamerkaWeb1);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (spinner != null && !bUpdating.get()) {
                    updateCameraImage(spinner.getSelectedItemPosition(), R.id.kamerkaWeb1);
                }
            }
        });

        // Gives the same reload as an image tap, started from a button instead.
        Button btReload1 = view.findViewById(R.id.btReload1);
        btReload1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (spinner != null && !bUpdating.get()) {
                   updateCameraImage(spinner.getSelectedItemPosition(), R.id.kamerkaWeb1);
                }
            }
        });

        return view;
    }

    /**
     * Forwards to the host listener. mListener is null after onDetach, so nothing is sent then.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the interface get a no-op listener, so onButtonPressed has a
        // target while the fragment is attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {

            mListener = new OnFragmentInteractionListener() {
                @Override
                public void onFragmentInteraction(Uri uri) {

                }
            };
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment keeps no link to its activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /*
     * Loads a base64-encoded camera image from a page and shows it rotated in the given view.
     */
    private class ImageSrc extends AsyncTask<Void, Void, Void> {

        /**
         * Resource id of the ImageView that receives the picture.
         */
        final int cameraID;
        public ImageSrc(int ID) {
            this.cameraID = ID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground( Void... params){

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView kamerka = view.findViewById(cameraID);

                    ProgressBar progress = view.findViewById(R.id.progressBarCamera);
                    progress.setVisibility(View.VISIBLE);
                    bUpdating.set(true);
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {

                    Document document;
                    try {
                        // Fetches a page whose first img carries the picture inline as a data URI.
                        document = Jsoup.connect("http://camera-site.example/kamera_tatry.php").get();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                        bUpdating.set(false);
                        return;
                    }
                    Elements images = document.select("img");
                    Element ele = images.first();
                    String src = ele.attr("src");

                    // Skips past the 7-character marker. For example, with
                    // "data:image/jpeg;base64,XYZ" the marker sits at index 16, so start is 23 and
                    // body is "XYZ". If the marker is absent, indexOf gives -1 and body starts at
                    // index 6.
                    int start = src.indexOf("base64,") + 7;
                    String body = src.substring(start);

                    // Base64.DEFAULT turns the text into image bytes; BitmapFactory then decodes
                    // them into a Bitmap, or gives null if the bytes are not a known image format.
                    byte[] decodeString = Base64.decode(body, Base64.DEFAULT);
                     Bitmap decoded = BitmapFactory.decodeStream(new ByteArrayInputStream(decodeString));

                    Matrix matrix = new Matrix();
                    // A 90-degree turn swaps the sides, so a 640x480 frame becomes 480x640.
                    // Passing true to createBitmap smooths the pixels while rotating.
                    matrix.postRotate(90);
                    if (decoded == null) {
                        bUpdating.set(false);
                        return;
                    }
                    final Bitmap rotatedBitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                    // The unrotated source is no longer needed, and recycle frees its pixel memory
                    // right away.
                    decoded.recycle();

                    // Views may only be changed on the main thread, so the bitmap is posted there
                    // together with clearing the flag.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) view.findViewById(cameraID)).setImageBitmap(rotatedBitmap);
                            view.findViewById(R.id.progressBarCamera).setVisibility(View.INVISIBLE);
                            bUpdating.set(false);
                        }
                    });
                }
            }).start();
            return null;
        }

    }

    /**
     * Reacts to spinner changes for the first camera view, which is the only one this listener
     * drives.
     */
    private class CameraItemSelectedListener1 implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            Object item = parent.getItemAtPosition(pos);
            // A position with no adapter item ends the handler without saving or loading anything.
            if (item == null) {
                return;
            }

            // Only the first ImageView is used. The choice is saved before the load starts, so it
            // persists even if the load fails.
            int camera = R.id.kamerkaWeb1;

            // save camera choice
            saveDefaultCamera(pos, CAMERA_VIEW_1);

            // first entry: image address has to be read from its page
            if (pos == 0) {
                loadGlodowka();
            }
            // direct image link
            else {
                updateCameraImage(pos, camera);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Reads the page at mapLink key 0, takes its first image and shows it rotated in the first
     * camera view.
     */
    private void loadGlodowka()  {
        final ImageView cameraImage = view.findViewById(R.id.kamerkaWeb1);

        ProgressBar progress = view.findViewById(R.id.progressBarCamera);
        progress.setVisibility(View.VISIBLE);
        // Set before the thread starts, so a second click in the meantime starts no second load.
        bUpdating.set(true);

        new Thread(new Runnable() {
            @Override
            public void run() {


                Document document;
                try {
                    document = Jsoup.connect(mapLink.get(0)).get();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    bUpdating.set(false);
                    return;

                }
                // Uses the src of the first img on the page. That src is relative, so it is joined
                // to the site root on the next line.
                Elements images = document.select("img");
                Element ele = images.first();
                String src = ele.attr("src");

                src = "http://camera-site.example/" + src;

                try {
                    // openConnection().getInputStream() performs the HTTP request, and
                    // decodeStream reads the whole response before the stream is closed.
                    InputStream input = new URL(src).openConnection().getInputStream();

                    Bitmap decoded =  BitmapFactory.decodeStream(input);
                    input.close();

                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    if (decoded == null) {
                        bUpdating.set(false);
                        return;
                    }
                    // Applies the same 90-degree rotation as the direct-image path.
                    final Bitmap rotatedBitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                    decoded.recycle();

                    // Views may only be touched on the main thread.
                    // The page may have been left during the download, and then there is no
                    // activity to show the image in.
                    Activity activity = getActivity();
                    if (activity == null) {
                        bUpdating.set(false);
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cameraImage.setImageBitmap(rotatedBitmap);
                            view.findViewById(R.id.progressBarCamera).setVisibility(View.INVISIBLE);
                            bUpdating.set(false);
                        }
                    });
                } catch (IOException e) {
                    // On a network or read failure the error is only logged and the view keeps its
                    // previous image.
                    bUpdating.set(false);
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * SparseArray.get gives null for a position with no entry in mapLink. Position 0 holds a page,
     * not an image, so its image is read through loadGlodowka.
     */
    private void updateCameraImage(int itemPos, int viewCamera)  {
        if (itemPos == 0) {
            loadGlodowka();
            return;
        }
        // Any other position maps straight to an address; for example, position 3 loads the image
        // at mapLink key 3.
        updateCameraImage(mapLink.get(itemPos), viewCamera);
    }

    private void updateCameraImage(final String strUrl, int viewCamera)  {
        // The ImageView is looked up here on the main thread, before the worker starts, and the
        // worker only uses the captured reference.
        final ImageView cameraImage = view.findViewById(viewCamera);

        ProgressBar progress = view.findViewById(R.id.progressBarCamera);
        progress.setVisibility(View.VISIBLE);
        // Set before the thread starts, so a second click in the meantime starts no second load.
        // Every exit path below, including a failed download, sets this back to false.
        bUpdating.set(true);

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The request and the decode both run on the worker thread, off the main
                    // thread.
                    InputStream input = new URL(strUrl).openConnection().getInputStream();

                    Bitmap decoded =  BitmapFactory.decodeStream(input);
                    input.close();

                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    if (decoded == null) {
                        bUpdating.set(false);
                        return;
                    }
                    final Bitmap rotatedBitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                    decoded.recycle();

                    // The page may have been left during the download, and then there is no
                    // activity to show the image in.
                    Activity activity = getActivity();
                    if (activity == null) {
                        bUpdating.set(false);
                        return;
                    }
                    // cameraImage was captured before the download, so the bitmap goes to the view
                    // that existed when the load began.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cameraImage.setImageBitmap(rotatedBitmap);
                            view.findViewById(R.id.progressBarCamera).setVisibility(View.INVISIBLE);
                            bUpdating.set(false);
                        }
                    });
                } catch (IOException e) {
                    // On a failed connection or read, the error is printed and the old image stays
                    // in place.
                    bUpdating.set(false);
                    e.printStackTrace();
                }

            }
        }).start();
    }



    /**
     * Reads the saved spinner position from the app's private preferences file, giving 0 when
     * nothing is stored under cameraView. getContext must be non-null, which holds only while the
     * fragment is attached.
     */
    private int loadDefaultCamera(String cameraView) {
        SharedPreferences prefs = getContext().getSharedPreferences(
                "com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        Log.e(TAG, "loaded ID = " + prefs.getInt(cameraView, 0));
        return prefs.getInt(cameraView, 0);
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background,
     * so the main thread is not blocked.
     */
    private void saveDefaultCamera(int id, String cameraView) {
        SharedPreferences prefs = getContext().getSharedPreferences(
                "com.dralario.pogodowyalert", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(cameraView, id);
        Log.e(TAG, "saved ID = " + id);
        editor.apply();
    }
}
