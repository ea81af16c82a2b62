/*
 * Maps file extensions to MIME type strings and looks up the constant for an extension. A HashMap
 * keyed by extension is filled once from values() when the enum class initializes, and
 * findByExtension reads it, wrapping a miss in an empty Optional. Several extensions share one
 * MIME type, for example jpg, jpeg, jfif and jpe all give image/jpeg. One extension is declared
 * twice, so the map keeps only the later constant for it.
 */
package com.elrotec.base.common.enums;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * 文件扩展名与 MIME 类型的对应关系
 */
public enum MimeTypeEnum {

    text_plain("txt","text/plain"),
    text_css("css","text/css"),
    text_csv("csv","text/csv"),
    text_html("html","text/html"),
    text_htm("htm","text/html"),
    text_javascript("js","text/javascript"),
    /**
     * rtf is also declared as application_rtf further down, and the lookup map keeps that later
     * entry. So findByExtension("rtf") returns application_rtf, and this constant is reachable
     * only by name.
     */
    text_rtf("rtf","text/rtf"),

    image_gif("gif","image/gif"),
    image_jpeg("jpeg","image/jpeg"),
    image_jfif("jfif","image/jpeg"),
    image_jpe("jpe","image/jpeg"),
    image_jpg("jpg","image/jpeg"),
    image_png("png","image/png"),
    image_apng("apng","image/apng"),
    image_svg("svg","image/svg+xml"),
    image_webp("webp","image/webp"),
    image_AVIF("avif","image/avif"),
    image_bmp("bmp","image/bmp"),
    image_ico("ico","image/x-icon"),
    image_nif("nif","image/x-niff"),
    image_tif("tif","image/tiff"),
    image_tiff("tiff","image/tiff"),

    audio_midi("midi","audio/midi"),
    audio_mp3("mp3","audio/mpeg3"),
    audio_oga("oga","audio/ogg"),
    audio_flac("flac","audio/flac"),
    audio_aac("aac","audio/aac"),
    audio_wav("wav","audio/wav"),
    audio_weba("weba","audio/webm"),

    video_mp4("mp4","video/mp4"),
    video_mpeg("mpeg","video/mpeg"),
    video_mpg("mpg","video/mpeg"),
    video_mpe("mpe","video/mpeg"),
    video_ogv("ogv","video/ogg"),
    video_webm("webm","video/webm"),
    video_flv("flv","video/x-flv"),
    video_avi("avi","video/x-msvideo"),
    video_3gp("3gp","video/3gpp"),
    video_mov("mov","video/quicktime"),
    
    application_xml("xml","application/xml"),
    application_xhtml("xhtml","application/xhtml+xml"),
    application_arc("arc","application/x-freearc"),
    application_epub("epub","application/epub+zip"),
    application_json("json","application/json"),
    application_odp("odp","application/vnd.oasis.opendocument.presentation"),
    application_ods("ods","application/vnd.oasis.opendocument.spreadsheet"),
    application_odt("odt","application/vnd.oasis.opendocument.text"),
    application_doc("doc","application/msword"),
    application_docx("docx","application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    application_ppt("ppt","application/vnd.ms-powerpoint"),
    application_pptx("pptx","application/vnd.openxmlformats-officedocument.presentationml.presentation"),
    application_vsd("vsd","application/vnd.visio"),
    application_xls("xls","application/vnd.ms-excel"),
    application_xlsx("xlsx","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
    application_pdf("pdf","application/pdf"),
    application_rtf("rtf","application/rtf"),
    application_mpp("mpp","application/vnd.ms-project"),

    application_zip("zip","application/zip"),
    application_rar("rar","application/x-rar"),
    application_tar("tar","application/x-tar"),
    application_gz("gz","application/gzip"),
    application_bz("bz","application/x-bzip"),
    application_bz2("bz2","application/x-bzip2"),
    application_7z("7z","application/x-7z-compressed"),

    application_jar("jar","application/java-archive"),
    application_sh("sh","application/x-sh"),
    ;

    private final String extension;
    /**
     * The value returned by getMimeType; it is not unique across constants.
     */
    private final String mimeType;

    /**
     * Keys are the extensions exactly as declared, so lookups are case-sensitive and dot-free:
     * "PNG" or ".png" find nothing.
     */
    private final static Map<String, MimeTypeEnum> lookup = new HashMap<>();

    static {
        // Iterates in declaration order and put overwrites, so for a duplicate extension the
        // constant declared last wins.
        Arrays.stream(MimeTypeEnum.values()).forEach(e-> lookup.put(e.getExtension(), e));
    }

    /**
     * Returns empty for unknown extensions and for null, since HashMap.get(null) finds no entry in
     * this map. Example: "pdf" gives application_pdf, while "Pdf" gives empty.
     */
    public static Optional<MimeTypeEnum> findByExtension(String extension) {
        return Optional.ofNullable(lookup.get(extension));
    }

    MimeTypeEnum(String extension, String mimeType) {
        this.extension = extension;
        this.mimeType = mimeType;
    }

    public String getExtension() {
        return extension;
    }

    public String getMimeType() {
        return mimeType;
    }
}
