/*
 * Shows a fixed information page: onCreateView inflates fragment_info and fills its
 * textViewCopyright view with a numbered block of data-source credits and disclaimers. Through
 * IFrag the page reports itself as KONTAKT. A host that implements OnFragmentInteractionListener
 * receives onButtonPressed calls, and any other host gets a no-op listener.
 */
package com.dralario.pogodowyalert.ui.main;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.pageEnum;

/**
 * A fragment containing a simple view.
 */
public class InfoFragment extends Fragment implements IFrag {
    private static final String TAG = "O PROGRAMIE";
    private static int position=pageEnum.KONTAKT.val;
    /**
     * The page type returned by getType, shared by all instances.
     */
    private static pageEnum pg = pageEnum.KONTAKT;
    private OnFragmentInteractionListener mListener;
    // the fragment initialization parameter
    private static final String ARG_PAGE = "ARG_PAGE_NUMBER";
    /**
     * Set in onCreateView; setCopyrightText finds its TextView through it, so it runs only after
     * inflation.
     */
    private View view =null;

    @Override
    public pageEnum getType(){
        return pg;
    }

    public InfoFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the page number in the arguments under ARG_PAGE and in the static position, which the
     * last call sets for every instance.
     */
    public static InfoFragment newInstance(int p) {
        InfoFragment infoFragment = new InfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, p);
        infoFragment.setArguments(args);
        InfoFragment.position=p;
        return infoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view=inflater.inflate(R.layout.fragment_info, container, false);

        loadCameraPhoto();
        setCopyrightText();
        return view;
    }

    /**
     * The text goes to setText as a plain string, so newline characters, not markup, separate its
     * numbered points.
     */
    private void setCopyrightText() {
        TextView txAttribution = view.findViewById(R.id.textViewCopyright);
        String htmlString="1. Aplikacja wykorzystuje dane z baz danych Systemu Hydrologii IMGW-PIB, IMGW, obraz kamery TOPR, HZS, SHMU, windy.com, SAT24,\n" +
                "2. Usługodawca ponosi odpowiedzialność jedynie za to, iż Użytkownik ma dostęp do Usługi. Nie odpowiada on za treść, jakość, możliwość realizacji i poprawność informacji. W szczególności nie ponosi odpowiedzialności za trafność i prawidłowość lokalizacji. Wszelkie informacje oferowane przez Usługę nie mogą być traktowane jako jedyne pewne źródło informacji i Usługodawca w związku z tym nie ponosi odpowiedzialności za skutki zastosowania się do tychże treści.\n" +
                "3. Usługodawca nie jest zobowiązany do świadczenia usługi lokalizacji ani nie ponosi odpowiedzialności za świadczenie tej usługi, udostępnia jedynie Aplikację, która stwarza możliwość korzystania z niej. Usługodawca nie świadczy usług telekomunikacyjnych, przesyłu ani przekazu danych do Użytkownika, dostępu do Internetu itp.\n" +
                "4. Braku zasięgu lub zbyt słabego zasięgu sieci telefonii komórkowej lub braku zasilania w Urządzeniu Mobilnym;\n" +
                "5. Przyczyn leżących po stronie operatorów telefonii komórkowej; Google Maps, Google API, Służb Ratowniczych oraz podmiotów innych niż Usługodawca\n" +
                "6. Nieprzestrzegania przez Użytkownika komunikatów, niestosowania się do nich, nieodczytania lub niezrozumienia komunikatów, postępowania w sposób sprzeczny z ich treścią.\n" +
                "7. Ignorowania alertów oraz ostrzeżeń wydawanych przez służby meteorologiczne. ";

        txAttribution.setText(htmlString);

    }

    /**
     * Forwards uri to the host listener; does nothing once onDetach has cleared it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * A host that implements OnFragmentInteractionListener becomes the listener; otherwise a no-op
     * one keeps mListener non-null while attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {

            mListener = new OnFragmentInteractionListener(){

                @Override
                public void onFragmentInteraction(Uri uri) {

                }
            };
        }
    }

    /**
     * Drops the host reference when the fragment detaches.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void loadCameraPhoto() {
    }

    /**
     * Returns this fragment for code that works through IFrag.
     */
    @Override
    public Fragment getFragment(){
        return this;
    }

}
