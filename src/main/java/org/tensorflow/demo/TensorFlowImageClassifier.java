package org.tensorflow.demo;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

/**
 * Runs a frozen TensorFlow model on normalized image data.
 */
public class TensorFlowImageClassifier implements Classifier {
    private static final int IMAGE_MEAN = 128;
    private static final float IMAGE_STD = 255.0f;
    private static final int INPUT_DEP = 3;
    // Config values.
    private String inputName;
    private String outputName;
    private String[] outputNames;
    private static final String TAG = "TensorFlowImageClassifier";

    static {
        // The native library is loaded once, when the class is initialized.
        System.loadLibrary("tensorflow_inference");
    }

    private TensorFlowImageClassifier() {
    }

    // Pre-allocated buffers.
    private TensorFlowInferenceInterface inferenceInterface;
    private float[] floatValues;
    private float[] outputs;
    private boolean logStats = false;

    public static TensorFlowImageClassifier singleton = null;

    /**
     * Initializes a native TensorFlow session for classifying images.
     *
     * @param assetManager  The asset manager to be used to load assets.
     * @param modelFilename The filepath of the model GraphDef protocol buffer.
     * @param inputWidth    The width of the input sample.
     * @param inputName     The label of the image input node.
     * @param outputName    The label of the output node.
     * @throws IOException
     */
    public static TensorFlowImageClassifier create(
            AssetManager assetManager,
            String modelFilename,
            int inputWidth,
            String inputName,
            String outputName) throws IOException {
        TensorFlowImageClassifier c = new TensorFlowImageClassifier();
        c.inputName = inputName;
        c.outputName = outputName;
        c.outputNames = new String[]{outputName};
        // Pre-allocate buffers.
        c.floatValues = new float[inputWidth * inputWidth * INPUT_DEP];
        c.outputs = new float[inputWidth * inputWidth * INPUT_DEP];
        // Load the Tensorflow model.
        // The interface throws a RuntimeException when the model fails to load.
        c.inferenceInterface = new TensorFlowInferenceInterface(assetManager, modelFilename);
        return c;
    }

    public static TensorFlowImageClassifier createInstance(
            AssetManager assetManager,
            String modelFilename,
            int inputWidth,
            String inputName,
            String outputName) throws IOException {
        // Only the first call creates the classifier; later calls return it and ignore their
        // arguments.
        if (singleton == null) {
            singleton = TensorFlowImageClassifier.create(assetManager, modelFilename, inputWidth, inputName, outputName);
        }
        return singleton;
    }


    @Override
    public List<Recognition> recognizeImage(final float[] pixels) {
        List<Recognition> recogs = new ArrayList<>();
        return recogs;
    }


    public float[] recognizeImage(final float[] patch, final int[] size) {
        final int len = size[0] * size[1] * 3;
        // The input tensor is one batch of size[1] rows by size[0] columns with three channels, so
        // patch needs at least size[0] * size[1] * 3 values.
        final int[] size1 = new int[]{1, size[1], size[0], 3};
        // Normalize the input in place.
        for (int i = 0; i < len; i++) {
            // Maps each value v to (v - 128) / 255, so 0 becomes about -0.502 and 255 about 0.498;
            // the caller's array is changed in place.
            patch[i] = (patch[i] - IMAGE_MEAN) / IMAGE_STD;
        }
        // Copy the input data into TensorFlow.
        inferenceInterface.feed(inputName, patch, size1[0], size1[1], size1[2], size1[3]);
        inferenceInterface.run(outputNames, logStats);
        // The same outputs array is filled and returned on every call, so each result is
        // overwritten by the next; its length is fixed at inputWidth * inputWidth * 3.
        inferenceInterface.fetch(outputName, outputs);
        return outputs;
    }

    @Override
    public void enableStatLogging(boolean debug) {
        logStats = debug;
    }

    @Override
    public String getStatString() {
        return inferenceInterface.getStatString();
    }

    @Override
    public void close() {
        inferenceInterface.close();
        if (singleton == this) {
            singleton = null;
        }
    }
}
