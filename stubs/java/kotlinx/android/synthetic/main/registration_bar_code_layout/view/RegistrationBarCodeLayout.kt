// Stand-in for the synthetic view properties that Kotlin's Android Extensions plugin generated for
// R.layout.registration_bar_code_layout (the plugin is gone since Kotlin 1.8). Each property finds
// its view by id, for the nine views ScannerFragment uses.
package kotlinx.android.synthetic.main.registration_bar_code_layout.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.galritro.apac.common.R
import me.dm7.barcodescanner.zxing.ZXingScannerView

val View.scanner_view: ZXingScannerView get() = findViewById<ZXingScannerView>(R.id.scanner_view)!!
val View.not_supported_txt: TextView get() = findViewById<TextView>(R.id.not_supported_txt)!!
val View.instruction_text: TextView get() = findViewById<TextView>(R.id.instruction_text)!!
val View.manual_instruction_text: TextView get() = findViewById<TextView>(R.id.manual_instruction_text)!!
val View.manual_input_btn: Button get() = findViewById<Button>(R.id.manual_input_btn)!!
val View.process_btn: Button get() = findViewById<Button>(R.id.process_btn)!!
val View.scan_btn: Button get() = findViewById<Button>(R.id.scan_btn)!!
val View.bar_code_input_text: EditText get() = findViewById<EditText>(R.id.bar_code_input_text)!!
val View.scanner_layout: View get() = findViewById<View>(R.id.scanner_layout)!!
