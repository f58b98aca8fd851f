/*
 * An AppCompatEditText with no behaviour of its own; its three constructors let it be created from
 * code or inflated from layout XML.
 */
package com.galritro.apac.common.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The app's text input; the root of R.layout.password_text.
 */
class CustomInputText : AppCompatEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
