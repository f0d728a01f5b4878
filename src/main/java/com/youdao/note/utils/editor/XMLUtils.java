/*
 * Rewrites the attach and image entries of an XML note body, using dom4j, between the form the
 * server sends and the form stored locally. Going local, each entry's URL is parsed into a
 * resource meta by ResourceUtils and an id child is added. The meta is saved when absent or older,
 * and images get their source pointed at a local thumbnail whose download is queued if it is
 * missing. Over-long coId texts are also blanked. Going to the server, the id child locates the
 * saved meta, the URL is rebuilt or restored, and the id child is removed. Only direct children of
 * the body element are visited, and every public method locks on XMLUtils.class.
 */
package com.youdao.note.utils.editor;

import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.Thumbnail;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.PullThumbnailTaskManager;
import com.youdao.note.task.group.PullGroupThumbnailTaskManager;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.note.ResourceUtils;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XMLUtils implements Consts.APIS {
    /**
     * Name of the child element added during local conversion to hold the resource id, and removed
     * again by the server conversion.
     */
    public static final String ATTR_ID = "id";
    private static final String ATTR_BODY = "body";
    private static final String ATTR_ATTACHMENT = "attach";
    private static final String ATTR_IMAGE = "image";
    private static final String ATTR_PATH = "resource";
    private static final String ATTR_LENGTH = "filelength";
    private static final String ATTR_FILENAME = "filename";
    private static final String ATTR_SRC = "source";
    private static final String ATTR_COID = "coId";
    
    //是否存在错误的coId
    private static boolean checkWrongId(String content) {
        // Matches a coId of 64 or more such characters, while handleWrongCoId clears only texts
        // longer than 64: a 64-character coId triggers the walk but is kept, and a 65-character
        // one is blanked.
        Pattern pattern = Pattern.compile("<coId>[a-zA-Z0-9-_]{64,}</coId>");
        Matcher matcher = pattern.matcher(content);
        return matcher.find();
    }

    //把错误的coId置为空
    private static void handleWrongCoId(Element body) {
        final int MAX_COID_LENGTH = 64;
        // Visits only coId elements that are children of a direct child of body; coIds nested
        // deeper are not touched.
        Iterator<Element> elements = body.elementIterator();
        while(elements.hasNext()) {
            Element element = elements.next();
            List<Element> coIds = element.elements(ATTR_COID);
            if (coIds != null) {
                for (Element coId : coIds) {
                    if (coId == null) {
                        continue;
                    }
                    if (coId.getText().length() > MAX_COID_LENGTH) {
                        coId.setText("");
                    }
                }
            }
        }
    }
    
    public static synchronized String convertGroupToLocal(String noteId, DataSource dataSource, String content) throws Exception {
        Document document = DocumentHelper.parseText(content);
        Element body = document.getRootElement().element(ATTR_BODY);

        List<Element> attachmentEleList = body.elements(ATTR_ATTACHMENT);
        for (Element element : attachmentEleList) {
            convertGroupAttachmentToLocal(element, noteId, dataSource);
        }
        List<Element> imageEleList = body.elements(ATTR_IMAGE);
        for (Element element : imageEleList) {
            convertGroupImageToLocal(element, noteId, dataSource);
        }
        // Checked on the original string as a quick pre-test before walking the tree; the clearing
        // edits the parsed tree, so it shows in the returned XML.
        if (checkWrongId(content)) {
            handleWrongCoId(body);
        }
        // asXML writes the XML declaration, so the result still counts as XML for
        // EditorUtils.isXMLNote.
        return document.asXML();
    }
    
    public static synchronized String convertToLocal(String noteId, DataSource dataSource, String content) throws Exception {
        // Null or empty content is returned unchanged without parsing.
        if (!TextUtils.isEmpty(content)) {
            Document document = DocumentHelper.parseText(content);
            Element body = document.getRootElement().element(ATTR_BODY);

            List<Element> attachmentEleList = body.elements(ATTR_ATTACHMENT);
            // The owner id is read once and passed to every entry; it stays null when no note meta
            // is stored for this id.
            NoteMeta noteMeta = dataSource.getNoteMetaById(noteId);
            String ownerId = null;
            if (noteMeta != null) {
                ownerId = noteMeta.getOwnerId();
            }
            for (Element element : attachmentEleList) {
                convertAttachmentToLocal(element, noteId, ownerId, dataSource);
            }
            List<Element> imageEleList = body.elements(ATTR_IMAGE);
            for (Element element : imageEleList) {
                convertImageToLocal(element, noteId, ownerId, dataSource);
            }
            if (checkWrongId(content)) {
                handleWrongCoId(body);
            }
            content = document.asXML();
        }
        return content;
    }

    private static void convertGroupAttachmentToLocal(Element attachElement, String noteId, DataSource dataSource) {

        // A missing resource child yields null, and the entry is left untouched with no id child
        // added.
        String path = attachElement.elementTextTrim(ATTR_PATH);
        if (path == null) {
            return;
        }
        BaseResourceMeta generalMeta = ResourceUtils.extractGroupNoteResource(path, 1);
        String resId = generalMeta.getResourceId();
        // This id child is what convertAttachmentToServer later reads to find the meta again.
        attachElement.addElement(ATTR_ID).setText(resId);
        BaseResourceMeta existMeta = dataSource.getResourceMeta(resId, noteId);
        // The stored meta is replaced only when it is absent or has a lower version: stored 3
        // against parsed 5 removes and re-saves it, while equal versions keep the stored meta and
        // skip the rest.
        if (existMeta == null || existMeta.getVersion() < generalMeta.getVersion()) {
            if (existMeta != null) {
                existMeta.remove(dataSource);
            }
            String fileName = attachElement.elementText(ATTR_FILENAME);
            // A missing or empty filename falls back to the resource id.
            if (TextUtils.isEmpty(fileName)) {
                fileName = resId;
            }
            generalMeta.setFileName(fileName);
            String src = attachElement.elementTextTrim(ATTR_SRC);
            if (!TextUtils.isEmpty(src)) {
                generalMeta.setSrc(src);
            }
            // Group metas get the note id here; the personal path passes it to extractResource
            // instead.
            generalMeta.setNoteId(noteId);
            parseCommonResourcePropAndSave(attachElement, generalMeta, dataSource);
        }
    
    }
    
    private static void convertAttachmentToLocal(Element attachElement, String noteId, String ownerId, DataSource dataSource) {
        String path = attachElement.elementTextTrim(ATTR_PATH);
        if (path == null) {
            return;
        }

        BaseResourceMeta generalMeta = ResourceUtils.extractResource(path, 1, noteId, ownerId);
        // The raw URL is kept on the meta so that convertAttachmentToServer can write it back
        // unchanged for a shared note.
        generalMeta.setUrl(path);
        String resId = generalMeta.getResourceId();
        attachElement.addElement(ATTR_ID).setText(resId);
        BaseResourceMeta existMeta = dataSource.getResourceMeta(resId, noteId);
        if (existMeta == null || existMeta.getVersion() < generalMeta.getVersion()) {
            if (existMeta != null) {
                existMeta.remove(dataSource);
            }

            String fileName = attachElement.elementText(ATTR_FILENAME);
            if (TextUtils.isEmpty(fileName)) {
                fileName = resId;
            }
            generalMeta.setFileName(fileName);
            String src = attachElement.elementTextTrim(ATTR_SRC);
            if (!TextUtils.isEmpty(src)) {
                generalMeta.setSrc(src);
            }
            parseCommonResourcePropAndSave(attachElement, generalMeta, dataSource);
        }
    }

    private static void convertGroupImageToLocal(Element imageElement, String noteId, DataSource dataSource) {
        String src = imageElement.elementTextTrim(ATTR_SRC);
        if (src == null) {
            return;
        }
        // A null meta skips the entry without adding an id child or touching the source.
        ImageResourceMeta imageMeta = (ImageResourceMeta) ResourceUtils.extractGroupNoteResource(src, 0);

        if (imageMeta != null) {
            String resId = imageMeta.getResourceId();
            imageElement.addElement(ATTR_ID).setText(resId);
            BaseResourceMeta existMeta = dataSource.getResourceMeta(resId, noteId);
            if (existMeta == null || existMeta.getVersion() < imageMeta.getVersion()) {
                if (existMeta != null) {
                    existMeta.remove(dataSource);
                }
                // New image metas get a .jpg filename built from the resource id, and the original
                // server URL is kept as src.
                imageMeta.setFileName(resId + ".jpg");
                imageMeta.setSrc(src);
                imageMeta.setNoteId(noteId);
                parseCommonResourcePropAndSave(imageElement, imageMeta, dataSource);
            } else {
                // When the stored version is current, the thumbnail is built from a meta made from
                // the stored one rather than from the parsed URL.
                imageMeta = new ImageResourceMeta(existMeta);
            }
            Thumbnail thumbnail = new Thumbnail(imageMeta);
            // The source now points at the local thumbnail file; the server URL survives only in
            // the saved meta's src.
            imageElement.element(ATTR_SRC).setText(thumbnail.getAbslutePath());
            // A download is queued only when the thumbnail file is missing, so a thumbnail that is
            // already present is not fetched again.
            if (!dataSource.existThumbnail(thumbnail.getRelativePath())) {
                PullGroupThumbnailTaskManager.getInstance(dataSource).pull(imageMeta, null, resId, -1);
            }
        }
    }
    
    private static void convertImageToLocal(Element imageElement, String noteId, String ownerId, DataSource dataSource) {
        String src = imageElement.elementTextTrim(ATTR_SRC);
        if (src == null) {
            return;
        }
        ImageResourceMeta imageMeta = (ImageResourceMeta) ResourceUtils.extractResource(src, 0, noteId, ownerId);

        if (imageMeta != null) {
            String resId = imageMeta.getResourceId();
            imageElement.addElement(ATTR_ID).setText(resId);
            BaseResourceMeta existMeta = dataSource.getResourceMeta(resId, noteId);
            if (existMeta == null || existMeta.getVersion() < imageMeta.getVersion()) {
                if (existMeta != null) {
                    existMeta.remove(dataSource);
                }
                imageMeta.setFileName(resId + ".jpg");
                imageMeta.setSrc(src);
                parseCommonResourcePropAndSave(imageElement, imageMeta, dataSource);
            } else {
                imageMeta = new ImageResourceMeta(existMeta);
            }
            Thumbnail thumbnail = new Thumbnail(imageMeta);
            imageElement.element(ATTR_SRC).setText(thumbnail.getAbslutePath());
            if (!dataSource.existThumbnail(thumbnail.getRelativePath())) {
                PullThumbnailTaskManager.getInstance(dataSource).pull(imageMeta, null, resId, -1);
            }
        }
    }
    
    private static void parseCommonResourcePropAndSave(Element element, BaseResourceMeta meta, DataSource dataSource) {
        // Length defaults to 0. Example: "2048" gives 2048, "2048.9" fails Long parsing and is
        // truncated to 2048 through Double, and "abc" or a missing element leaves 0.
        long filelength = 0;
        String filelenStr = element.elementTextTrim(ATTR_LENGTH);
        if (filelenStr != null) {
            try {
                filelength = Long.parseLong(filelenStr);                
            } catch (NumberFormatException e) {
                try {
                    filelength = (long) Double.parseDouble(filelenStr);
                } catch (NumberFormatException e1) {

                }
            }
        }
        meta.setLength(filelength);
        // The meta is saved even when the length could not be read.
        dataSource.insertOrUpdateResourceMeta(meta);
    }
    
    public static synchronized String convertToServer(String noteId, String content, DataSource dataSource) throws Exception {

    	// An empty group id selects the personal URL form and turns on the shared-note check in
    	// the element converters.
    	return convertToServer(noteId, "", content, dataSource);
    }
    
    public static synchronized String convertToServer(String noteId, String groupId, String content, DataSource dataSource) throws Exception {
    	
        // Attachments and images are edited in place, and the returned string is the whole
        // modified document.
        Document document = DocumentHelper.parseText(content);
        Element body = document.getRootElement().element(ATTR_BODY);
        List<Element> attachmentEleList = body.elements(ATTR_ATTACHMENT);
        for (Element element : attachmentEleList) {
            convertAttachmentToServer(element, noteId, groupId, dataSource);
        }
        List<Element> imageEleList = body.elements(ATTR_IMAGE);
        for (Element element : imageEleList) {
            convertImageToServer(element, noteId, groupId, dataSource);
        }
        return document.asXML();
    }
    
    private static void convertAttachmentToServer(Element attachElement, String noteId, String groupId, DataSource dataSource) {
    	
    	// Only personal notes can be shared data: the check runs when groupId is empty, and the
    	// stored note meta must report that the note is not the user's own.
    	boolean isSharedData = false;
    	if (TextUtils.isEmpty(groupId)) {
    		NoteMeta noteMeta = dataSource.getNoteMetaById(noteId);
    		if (noteMeta != null && !noteMeta.isMyData()) {
    			isSharedData = true;
    		}
    	}
        String resId = attachElement.elementTextTrim(ATTR_ID);
        BaseResourceMeta meta = dataSource.getResourceMeta(resId, noteId);
        if (meta != null) {
        	if (isSharedData) {
        		// Shared notes get back the exact URL saved by convertAttachmentToLocal instead of
        		// a rebuilt one.
        		attachElement.element(ATTR_PATH).setText(meta.getUrl());
        	} else {
	            StringBuilder sb = new StringBuilder();
	            if (TextUtils.isEmpty(groupId)) {
		            // The path is appended right after getHost() with no separator: host,
		            // yws/res/, the meta version, a slash and the resource id. The group form
		            // instead places group id, resource id and version in the get-resource API
		            // path.
		            sb.append("http://").append(YNoteApplication.getInstance().getHost())
		                    .append("yws/res/").append(meta.getVersion())
		                    .append("/").append(resId);
        	} else {
        			sb.append("http://").append(YNoteApplication.getInstance().getHost())
        				.append("yws/api/").append(String.format("group/%s/noteresource/%s/version/%s?method=get-resource",
                                        groupId, meta.getResourceId(), meta.getVersion()));
        		}
	            attachElement.element(ATTR_PATH).setText(sb.toString());
        	}
            // The icon source is written back only when the meta has one; otherwise the element
            // keeps its current source text.
            String iconSrc = meta.getSrc();
            if (!TextUtils.isEmpty(iconSrc)) {
                attachElement.element(ATTR_SRC).setText(meta.getSrc());
            }
        }
        // The id child is removed in every case, even when no meta was found and the resource URL
        // was left as it was.
        attachElement.remove(attachElement.element(ATTR_ID));
    }
    
    private static void convertImageToServer(Element imageElement, String noteId, String groupId, DataSource dataSource) {
    	
    	boolean isSharedData = false;
    	if (TextUtils.isEmpty(groupId)) {
    		NoteMeta noteMeta = dataSource.getNoteMetaById(noteId);
    		if (noteMeta != null && !noteMeta.isMyData()) {
    			isSharedData = true;
    		}
    	}
        // Reads the id child added by convertImageToLocal; at this point the source holds the
        // local thumbnail path.
        String resId = imageElement.elementTextTrim(ATTR_ID);
        BaseResourceMeta meta = dataSource.getResourceMeta(resId, noteId);
        if (meta != null) {
        	if (isSharedData) {
        		// Shared notes get back the server URL kept as src during local conversion, which
        		// replaces the thumbnail path.
        		imageElement.element(ATTR_SRC ).setText(meta.getSrc());
        	} else {
	            StringBuilder sb = new StringBuilder();
	            if (TextUtils.isEmpty(groupId)) {
		            sb.append("http://").append(YNoteApplication.getInstance().getHost())
		                    .append("yws/res/").append(meta.getVersion())
		                    .append("/").append(resId);
	            } else {
	    			sb.append("http://").append(YNoteApplication.getInstance().getHost())
	    				.append("yws/api/").append(String.format("group/%s/noteresource/%s/version/%s?method=get-resource",
	                                        groupId, meta.getResourceId(), meta.getVersion()));
	            }
	            // Owned and group notes get a URL built the same way as for attachments.
	            imageElement.element(ATTR_SRC ).setText(sb.toString());
            }
        }
        // If no meta matched, the source keeps the local thumbnail path while the id child is
        // still removed.
        imageElement.remove(imageElement.element(ATTR_ID));
    }
}
