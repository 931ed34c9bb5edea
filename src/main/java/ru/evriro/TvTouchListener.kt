/*
 * Gives the four about-screen text views a press effect: yellow text while pressed, then white
 * text at 64% opacity after release or cancel. Release also calls performClick, so click handlers
 * still run. Every event is consumed, for any view.
 */
package ru.evriro

import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

internal class TvTouchListener:View.OnTouchListener {
    override fun onTouch(v:View, event:MotionEvent):Boolean {
        when(v.id){
            R.id.tv_res_4_about, R.id.tv_res_5_about, R.id.tv_res_6_about, R.id.tv_res_7_about -> {
                when(event.action){
                    MotionEvent.ACTION_DOWN -> {
                        (v as TextView).setTextColor(Color.YELLOW)
                    }
                    MotionEvent.ACTION_UP -> {
                        (v as TextView).setTextColor(Color.WHITE)
                        v.alpha=0.64f
                        v.performClick()
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        (v as TextView).setTextColor(Color.WHITE)
                        v.alpha=0.64f
                    }
                }
            }
        }
        return true
    }
}
