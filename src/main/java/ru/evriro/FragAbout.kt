package ru.evriro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

/**
 * File-private, so other fragment files can reuse the same key names without clashing.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [FragAbout.newInstance] factory method to
 * create an instance of this fragment.
 */
class FragAbout : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var ma: MainActivity? = null
    private var ma_versionDocMed: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are absent when the fragment is built without newInstance; both params then
        // stay null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.frag_about, container, false)
        val tvTouch = TvTouchListener()
        for (id in intArrayOf(R.id.tv_res_4_about, R.id.tv_res_5_about, R.id.tv_res_6_about, R.id.tv_res_7_about))
            view.findViewById<TextView>(id).setOnTouchListener(tvTouch)
        return view
    }

    override fun onStart() {
        super.onStart()
        // Re-read on every start because the host activity can change after recreation; returns
        // early while not attached.
        ma = activity as MainActivity?
        if(ma==null) return
        // The label keeps its layout text while ma_versionDocMed is "0" or empty.
        if(ma_versionDocMed!="0" && ma_versionDocMed!=""){
            try {
                requireView().findViewById<TextView>(R.id.tv_vers_doc_med_about).text = ma_versionDocMed
            } catch (e: Exception) {}
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment FragAbout.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            FragAbout().apply {
                // Kept in arguments so the values survive the framework recreating the fragment
                // through its no-arg constructor.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
