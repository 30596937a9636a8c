/*
 * A transparent JWizard step holding a header; by default it always allows Next or Finish and does
 * nothing when shown, so subclasses override allowNext and onShow.
 */
package se.dradedex.component;

import java.awt.Insets;

public class JWizardStep extends ControlPanel {
	String header;

	public JWizardStep(String header) {
		setHeader(header);
		RiverLayout rl = (RiverLayout) getLayout();
		rl.setExtraInsets(new Insets(0, 0, 10, 0));
		setOpaque(false);
	}

	public JWizardStep() {
		this("");
	}

	public boolean allowNext() {
		return true;
	}

	public String getHeader() {
		return header;
	}

	public void onShow() {
	}

	public void setHeader(String newHeader) {
		header = newHeader;
	}
}
