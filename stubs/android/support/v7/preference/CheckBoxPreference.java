// Stand-in for the support library's preference-v7 CheckBoxPreference, which no registry here
// serves: only the members this project calls. The framework's CheckBoxPreference does the binding.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the library class, this extends the framework preference.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {
	public CheckBoxPreference(Context context) { super(context); }
	public CheckBoxPreference(Context context, AttributeSet attrs) { super(context, attrs); }
	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }

	// binds the title, summary and checkbox of the holder's row view
	public void onBindViewHolder(PreferenceViewHolder holder) {
		onBindView(holder.itemView);
	}
}
