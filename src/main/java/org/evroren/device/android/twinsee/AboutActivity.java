/*
 * Settings-style About screen: headers loaded from an XML resource each open one of four nested
 * fragments, and isValidFragment admits exactly those four class names, so a header naming any
 * other fragment is refused. AboutFragment shows HTML text with clickable links and the installed
 * app version; the other three each load a bundled HTML page from raw resources into a WebView in
 * a shared layout. The home button closes the activity.
 */
package org.evroren.device.android.twinsee;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

public class AboutActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.about_activity_headers, target);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {    
		switch (item.getItemId()) {        
		case android.R.id.home:
			finish();
			break;
		}    
		// Returns true for every item, so items other than home are reported as handled as well.
		return true;
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return AboutFragment.class.getName().equals(fragmentName) ||
				LicenseFragment.class.getName().equals(fragmentName) ||
				PrivacyPolicyFragment.class.getName().equals(fragmentName) ||
				ServiceTermsFragment.class.getName().equals(fragmentName);
	}

	public static class AboutFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.about_activity_fragment, container, false);
			TextView information = (TextView) view.findViewById(R.id.about_activity_information);
			information.setText(Html.fromHtml(getString(R.string.about_activity_information)));
			// Without this movement method the links rendered by Html.fromHtml would not respond
			// to taps.
			information.setMovementMethod(LinkMovementMethod.getInstance());
			try {
				PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				TextView versionTextView = (TextView) view.findViewById(R.id.about_activity_fragment_version);
				// Shown as the version label followed by versionName and then versionCode in
				// parentheses; if the package lookup fails the version view keeps whatever text
				// its layout gives it.
				versionTextView.setText(getString(R.string.about_activity_version) + packageInfo.versionName + " (" + packageInfo.versionCode + ")");
			} catch(PackageManager.NameNotFoundException e) {
			}
			return view;
		}
	}

	public static class LicenseFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.about_activity, (ViewGroup) getActivity().findViewById(R.id.about_activity_layout));
			WebView content = (WebView) view.findViewById(R.id.about_activity_content);
			content.loadUrl("file:///android_res/raw/licenses.html");
			return view;
		}
	}

	public static class PrivacyPolicyFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.about_activity, (ViewGroup) getActivity().findViewById(R.id.about_activity_layout));
			WebView content = (WebView) view.findViewById(R.id.about_activity_content);
			// Same shared layout as LicenseFragment, loading privacy_policy.html from res/raw
			// instead.
			content.loadUrl("file:///android_res/raw/privacy_policy.html");
			return view;
		}
	}

	public static class ServiceTermsFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.about_activity, (ViewGroup) getActivity().findViewById(R.id.about_activity_layout));
			WebView content = (WebView) view.findViewById(R.id.about_activity_content);
			// Same shared layout as LicenseFragment, loading terms_of_service.html from res/raw
			// instead.
			content.loadUrl("file:///android_res/raw/terms_of_service.html");
			return view;
		}
	}
}
