/*
 * Parses one JSON object field by field with the Dropbox SDK's readers, keeps only the file
 * metadata fields and skips any others, then builds a FileMetadata from them. The name, id, rev,
 * both timestamps and size are required. The lower and display paths and the content hash may be
 * absent and then stay null. Parse and validation errors come out as JsonReadException located at
 * the start of the object.
 */
package com.cyrivio.draico.db_v2;

import com.dropbox.core.json.JsonDateReader;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.json.JsonReader;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.Date;

/**
 * Reads back a file's metadata as mDbxFileSystem.saveMetadata keeps it (FileMetadata.toStringMultiline()).
 */
public class myJsonReader extends JsonReader<Metadata> {

    @Override
    public Metadata read(JsonParser parser) throws IOException, JsonReadException {
        JsonLocation start = expectObjectStart(parser);
        String name = null, id = null, rev = null, pathLower = null, pathDisplay = null, contentHash = null;
        Date clientModified = null, serverModified = null;
        Long size = null;
        while (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
            String field = parser.getCurrentName();
            // Moves from the field name to its value before the value is read.
            nextToken(parser);
            switch (field) {
                // readField is given the current value, so a field that appears twice is rejected
                // instead of overwriting the first.
                case "name": name = StringReader.readField(parser, field, name); break;
                case "id": id = StringReader.readField(parser, field, id); break;
                case "rev": rev = StringReader.readField(parser, field, rev); break;
                case "path_lower": pathLower = StringReader.readField(parser, field, pathLower); break;
                case "path_display": pathDisplay = StringReader.readField(parser, field, pathDisplay); break;
                case "content_hash": contentHash = StringReader.readField(parser, field, contentHash); break;
                case "client_modified": clientModified = JsonDateReader.DropboxV2.readField(parser, field, clientModified); break;
                case "server_modified": serverModified = JsonDateReader.DropboxV2.readField(parser, field, serverModified); break;
                // The size is read as an unsigned 64-bit number.
                case "size": size = UInt64Reader.readField(parser, field, size); break;
                default: skipValue(parser);
            }
        }
        expectObjectEnd(parser);
        // Folder metadata lacks rev and size, so it is rejected here.
        if (name == null || id == null || rev == null || clientModified == null || serverModified == null || size == null)
            throw new JsonReadException("not the metadata of a file", start);
        try {
            return FileMetadata.newBuilder(name, id, clientModified, serverModified, rev, size)
                    .withPathLower(pathLower).withPathDisplay(pathDisplay).withContentHash(contentHash).build();
        } catch (IllegalArgumentException e) {
            throw new JsonReadException(e.getMessage(), start, e);
        }
    }
}
