// Stand-in for the page-curl view (fi.harism.curl.CurlView, an OpenGL page-curl renderer). This
// is a plain View that draws nothing: it keeps the state the reader sets (taps, page provider,
// shadow level) and has no render thread to pause or resume.
package fi.harism.curl;

import android.content.Context;
import android.view.View;

public class CurlView extends View {

	public interface PageProvider {
	}

	private boolean tapsEnable = true;
	private PageProvider pageProvider = null;
	private int programmShadow = 0;

	public CurlView(Context context) {
		super(context);
	}

	public boolean isTapsEnable() {
		return tapsEnable;
	}

	public void setTapsEnable(boolean enable) {
		tapsEnable = enable;
	}

	public void setProgrammShadow(int shadow) {
		programmShadow = shadow;
	}

	public boolean isPageProvider() {
		return pageProvider != null;
	}

	public void setPageProvider0(PageProvider provider) {
		pageProvider = provider;
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
