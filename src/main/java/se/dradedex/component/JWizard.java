/*
 * Shows a series of JWizardStep panels one at a time in a frame, with an optional image on the
 * left and Back, Next, Finish, Ok and Cancel buttons below. addStep wraps each step with a header
 * label and appends it to the card-layout stepPanel and to the steps list, so list order matches
 * card order. The Back and Next handlers move the card layout and stepIndex together, then update
 * resets the buttons and title, and the new step's onShow runs last.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class JWizard extends JFrame {
    protected JButton backButton;
    Border border1;
    Border border2;
    BorderLayout borderLayout1;
    BorderLayout borderLayout2;
    protected JPanel buttonPanel;
    protected JButton cancelButton;

    CardLayout cardLayout;

    JPanel content;
    protected JButton finishButton;
	FlowLayout flowLayout1;

	JLabel imageLabel;
	protected JButton nextButton;
	protected JButton okButton;
	protected Window parent;

	/**
	 * Index in steps of the card shown; it stays correct only while each card change goes through
	 * the Back and Next handlers, which move it by one together with the card layout.
	 */
	protected int stepIndex;

	JBackgroundPanel stepPanel;
	protected LinkedList steps;
	protected String title = "";

	public JWizard(String title) {
		steps = new LinkedList();
		stepIndex = 0;
		content = new JPanel();
		borderLayout1 = new BorderLayout();
		borderLayout2 = new BorderLayout();
		imageLabel = new JLabel();
		buttonPanel = new JPanel();
		flowLayout1 = new FlowLayout();
		cancelButton = new JButton();
		okButton = new JButton();
		finishButton = new JButton();
		nextButton = new JButton();
		backButton = new JButton();
		stepPanel = new JBackgroundPanel();
		cardLayout = new CardLayout();

		this.title = title;

		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public JWizard(String title, ImageIcon image) {
		steps = new LinkedList();
		stepIndex = 0;
		content = new JPanel();
		borderLayout1 = new BorderLayout();
		borderLayout2 = new BorderLayout();
		imageLabel = new JLabel();
		buttonPanel = new JPanel();
		flowLayout1 = new FlowLayout();
		cancelButton = new JButton();
		okButton = new JButton();
		finishButton = new JButton();
		nextButton = new JButton();
		backButton = new JButton();
		stepPanel = new JBackgroundPanel();
		cardLayout = new CardLayout();

		this.title = title;

		imageLabel.setIcon(image);

		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public JWizard() {
		this("");
	}

	public void addStep(JWizardStep step) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);

		JLabel headerLabel = new JLabel(step.getHeader());
		Font existingFont = headerLabel.getFont();
		Font boldFont = existingFont.deriveFont(Font.BOLD);
		// canDisplayUpTo gives -1 when the bold font can show the whole header, else the index of
		// the first character it cannot show; the bold font is only kept when nothing is missing.
		int problemIndex = boldFont.canDisplayUpTo(step.getHeader());
		if ((problemIndex == -1) || (problemIndex == step.getHeader().length())) {
			headerLabel.setFont(boldFont);
		}
		panel.add(headerLabel, BorderLayout.NORTH);

		panel.add(step, BorderLayout.CENTER);

		// Every card shares the empty name, so the card layout can only be moved with next and
		// previous, not shown by name.
		stepPanel.add("", panel);

		steps.add(step);

		update();
	}

	public void allowFinish(boolean allow) {
		finishButton.setEnabled(allow);
		okButton.setEnabled(allow);
	}

	public void backButton_actionPerformed(ActionEvent e) {
		// update disables Back at index 0, so the button cannot run this from the first step,
		// where previous would wrap to the last card.
		cardLayout.previous(stepPanel);

		stepIndex--;

		update();

		currentStep().onShow();
	}

	public void cancelButton_actionPerformed(ActionEvent e) {
		setVisible(false);
	}

	public JWizardStep currentStep() {
		return (JWizardStep) steps.get(stepIndex);
	}

	public void finishButton_actionPerformed(ActionEvent e) {
		setVisible(false);
	}

	/**
	 * Overrides Component.getParent, so callers get the owner window set through setParent, or
	 * null if it was never set, not the frame's real container parent.
	 */
	public Container getParent() {
		return parent;
	}

	void jbInit() throws Exception {
		// 12 px padding above and beside the content, none below; the image gets a 10 px gap to
		// its right and below it.
		border1 = BorderFactory.createEmptyBorder(12, 12, 0, 12);
		border2 = BorderFactory.createEmptyBorder(0, 0, 10, 10);
		this.getContentPane().setLayout(borderLayout1);
		content.setLayout(borderLayout2);
		content.setOpaque(false);
		content.setBorder(border1);
		stepPanel.setLayout(cardLayout);
		stepPanel.setOpaque(false);
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				backButton_actionPerformed(e);
			}
		});
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				nextButton_actionPerformed(e);
			}
		});
		finishButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				finishButton_actionPerformed(e);
			}
		});
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ok shares the Finish handler; it takes Finish's place when there is only one
				// step.
				finishButton_actionPerformed(e);
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButton_actionPerformed(e);
			}
		});
		backButton.setEnabled(false);
		imageLabel.setBorder(border2);
		this.getContentPane().add(content, BorderLayout.CENTER);
		buttonPanel.setLayout(flowLayout1);
		buttonPanel.setOpaque(false);
		flowLayout1.setAlignment(FlowLayout.RIGHT);
		cancelButton.setText("Cancel");
		okButton.setText("Ok");
		finishButton.setText("Finish");
		nextButton.setText("Next");
		backButton.setText("Back");

		buttonPanel.setBorder(new NorthEtchedBorder());

		JPanel imagePanel = new JPanel(new BorderLayout());
		imagePanel.setOpaque(false);
		imagePanel.add(imageLabel, BorderLayout.NORTH);

		content.add(imagePanel, BorderLayout.WEST);
		content.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(backButton, null);
		buttonPanel.add(nextButton, null);
		buttonPanel.add(finishButton, null);
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		content.add(stepPanel, BorderLayout.CENTER);
	}

	public void nextButton_actionPerformed(ActionEvent e) {
		cardLayout.next(stepPanel);

		stepIndex++;

		update();

		currentStep().onShow();
	}

	public void setBackgroundImage(Image bg) {
		stepPanel.setBackgroundImage(bg);
	}

	public void setParent(Window parent) {
		this.parent = parent;
	}

	/**
	 * onShow of the current step runs on hiding as well as showing, e.g. when Cancel or Finish
	 * hide the frame, and steps.get throws if no step was added.
	 */
	public void setVisible(boolean show) {
		super.setVisible(show);
		currentStep().onShow();
	}

	protected void update() {
		// With three steps at index 2, Back is enabled, Next is disabled since 2 < 2 fails, Finish
		// depends on allowNext, and the title ends "Step 3 of 3". With one step only Ok shows, and
		// the plain title is used.
		backButton.setEnabled(stepIndex > 0);
		nextButton.setEnabled((stepIndex < (steps.size() - 1))
				&& currentStep().allowNext());
		allowFinish((stepIndex == steps.size() - 1) && currentStep().allowNext());

		finishButton.setVisible(steps.size() > 1);
		okButton.setVisible(steps.size() == 1);
		backButton.setVisible(steps.size() > 1);
		nextButton.setVisible(steps.size() > 1);

		updateTitle();
	}

	protected void updateTitle() {
		if (steps.size() > 1) {
			setTitle(title + " - Step " + (stepIndex + 1) + " of "
					+ steps.size());
		} else {
			setTitle(title);
		}
	}
}
