/*
 * Downloads an XML update descriptor and decides whether a newer build is offered. handleResponse
 * parses the stream, reads the single latestversion and downloadurl elements, and compares that
 * version with the installed package's versionName. Only when the remote version compares greater
 * does it return a result flagged as an update, with the download URL, optional release notes and
 * the new version name. Every other path returns the default UpdateCheckResult.
 */
package com.youdao.note.task.network;

import android.content.pm.PackageManager;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.UpdateCheckResult;
import com.youdao.note.service.VersionUpdateService;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CheckUpdateTask extends FormPostHttpRequest<UpdateCheckResult> {
    private static final String TAG_VERSION = "latestversion";

    private static final String TAG_DOWNLOADURL = "downloadurl";

    private static final String TAG_FEATURES = "release_note";
    
    /**
     * Shared application instance, read when the class loads; it supplies the default update URL,
     * the package manager and the package name.
     */
    private static YNoteApplication mYNote = YNoteApplication.getInstance();

    /**
     * Uses the update URL configured in the application; the other constructor lets the caller
     * supply one.
     */
    public CheckUpdateTask() throws PackageManager.NameNotFoundException {
        super(mYNote.getUpdateUrl(), false);
    }
    
    public CheckUpdateTask(String updateUrl) throws PackageManager.NameNotFoundException {
        super(updateUrl, false);
    }

    @Override
    protected UpdateCheckResult handleResponse(InputStream input) throws Exception{
        UpdateCheckResult result;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities from the downloaded document
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document doc = builder.parse(input);
        NodeList list = doc.getElementsByTagName(TAG_VERSION);
        // Exactly one latestversion element is required; zero or several fall through to the
        // no-update result.
        if (list.getLength() == 1) {
            String newVersionName = getValue(list);
            NodeList downloadUrlNode = doc.getElementsByTagName(TAG_DOWNLOADURL);
            // The same single-element rule applies to downloadurl.
            if (downloadUrlNode.getLength() == 1) {
                String downloadUrl = getValue(downloadUrlNode);
                // The installed versionName is what the remote version is compared against.
                String myVersionName = mYNote.getPackageManager().getPackageInfo(
                                mYNote.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
                L.d(this, newVersionName + "  " + downloadUrl);
                // A positive compareVersion(remote, installed) is taken to mean the remote build
                // is newer; any other result falls through to the default result.
                if (VersionUpdateService.compareVersion(newVersionName, myVersionName) > 0) {
                    NodeList featuresNode = doc.getElementsByTagName(TAG_FEATURES);
                    // Release notes default to empty. They are read only when the first
                    // release_note element has a first child with a value, so an empty
                    // <release_note/> leaves "".
                    String features = "";
                    if (featuresNode.getLength() > 0) {
                        Node firstChild = featuresNode.item(0).getFirstChild();
                        if (firstChild != null && firstChild.getNodeValue() != null) {
                            features = getValue(featuresNode);
                        }
                    }
                    result = new UpdateCheckResult(true, downloadUrl, features);
                    result.setNewVersionName(newVersionName);
                    return result;
                }
            }
        }
        // Built when version or URL data is missing or duplicated, or when the remote version does
        // not compare greater.
        result = new UpdateCheckResult();
        return result;
    }

    /**
     * Returns the trimmed value of the first child of the first node in the list; each caller
     * first checks that the list is not empty.
     */
    private String getValue(NodeList nodeList) {
        Node tmpNode = nodeList.item(0);
        NodeList tmpNodeList = tmpNode.getChildNodes();
        return tmpNodeList.item(0).getNodeValue().trim();
    }
}
