/* Stand-in for JReleaseInfo's generated viewer telvorix.JReleaseInfoViewer (build tool output, not in the sources). */
package telvorix;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/** Shows the release information of a ReleaseInfo class, as text or in a dialog. */
public class JReleaseInfoViewer {

	private final String text;

	public JReleaseInfoViewer(Class<?> releaseInfo) throws ReflectiveOperationException {
		text = releaseInfo.getDeclaredConstructor().newInstance().toString();
	}

	public void showText() {
		System.out.print(text);
	}

	/** A dialog; the text on a headless machine. */
	public void showInfo() {
		if (GraphicsEnvironment.isHeadless())
			showText();
		else
			JOptionPane.showMessageDialog(null, text, "Release information", JOptionPane.INFORMATION_MESSAGE);
	}
}
