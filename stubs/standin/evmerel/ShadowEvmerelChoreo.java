package standin.evmerel;

import android.graphics.Color;

import com.Evmerel.EvmerelChoreo.EvmerelChoreo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library EvmerelChoreo (microphone and DSP of the light-show module), a
 * device: a Robolectric shadow of EvmerelChoreo's native methods, registered in
 * robolectric.properties. It keeps the choreo data that initEvmerel gets and serves the sponsor
 * images held in it (the plain format ChoreoService writes: a line "evmerel-choreo", then one line
 * "image <base64 PNG>" per image). Mode, colour, winner id, DSP result and image id come from a
 * simulated audio input that a run sets; the microphone is available unless a run says not.
 */
@Implements(EvmerelChoreo.class)
public class ShadowEvmerelChoreo {
	private static boolean microphoneAvailable = true;
	private static int inputMode = EvmerelChoreo.EVMEREL_WAITING;
	private static int inputColor = Color.BLACK;
	private static int inputWinnerId = 0;
	private static int inputDspResult = 0;
	private static int inputImageId = 0;

	private final List<String> images = new ArrayList<String>();
	private boolean initialised = false;
	private boolean listening = false;

	public static void setMicrophoneAvailable(boolean available) {
		microphoneAvailable = available;
	}

	/**
	 * Sets what the microphone hears from now on, as the DSP decodes it.
	 */
	public static void setAudioInput(int mode, int color, int winnerId, int dspResult, int imageId) {
		inputMode = mode;
		inputColor = color;
		inputWinnerId = winnerId;
		inputDspResult = dspResult;
		inputImageId = imageId;
	}

	@Implementation
	protected void initEvmerel(byte[] data, int dataLength) {
		images.clear();
		String choreo = new String(data, 0, dataLength, StandardCharsets.UTF_8);
		for (String line : choreo.split("\n")) {
			if (line.startsWith("image ")) {
				images.add(line.substring("image ".length()).trim());
			}
		}
		initialised = true;
	}

	@Implementation
	protected void exitEvmerel() {
		listening = false;
		initialised = false;
		images.clear();
	}

	@Implementation
	protected boolean startAudio1() {
		listening = microphoneAvailable;
		return listening;
	}

	@Implementation
	protected void stopAudio1() {
		listening = false;
	}

	@Implementation
	public int getEvmerelMode() {
		if (!initialised) {
			return EvmerelChoreo.EVMEREL_PTR_ZERO;
		}
		return listening ? inputMode : EvmerelChoreo.EVMEREL_WAITING;
	}

	@Implementation
	protected int getColor() {
		return inputColor;
	}

	@Implementation
	protected int getWinnerId() {
		return inputWinnerId;
	}

	/**
	 * 1 (show the sponsor image) when the app reports that the timecode applies to it (a lottery
	 * win), otherwise what the input says.
	 */
	@Implementation
	protected int evaluateDspResult(int doesTimecodeApply) {
		return doesTimecodeApply == 1 ? 1 : inputDspResult;
	}

	@Implementation
	protected int getImageId() {
		return inputImageId;
	}

	@Implementation
	protected int getImageCount() {
		return images.size();
	}

	@Implementation
	protected String getImage(int pos) {
		return images.get(pos);
	}
}
