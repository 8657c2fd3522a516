/*
 * Reads a catalogue from a Storage Access Framework document tree and feeds each listed recording
 * to ManualArchive. First, catalogue checks the header of the root's catalogue.txt. It then parses
 * record.txt in every child directory named like a lowercase UUID into an entry whose id must
 * equal that directory name. Next, importAll looks those directories up again by entry id and
 * streams each audio.wav to importEntry, counting imported and skipped. All lookups go through
 * children and named, so a missing or repeated name throws an IOException.
 */
package fr.alveren.pilot;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class SdDocuments {
    static final class Item {
        final String id; final String name; final String mime;
        Item(String id,String name,String mime) {
            this.id=id; this.name=name; this.mime=mime;
        }
    }
    private final ContentResolver resolver;
    private final Uri tree;
    SdDocuments(ContentResolver resolver,Uri tree) {
        this.resolver=resolver; this.tree=tree;
    }
    private Uri documentUri(String id) { return DocumentsContract.buildDocumentUriUsingTree(tree,id); }
    /**
     * A null cursor is reported as manual_removed. More than 2002 children throws rather than
     * returning a truncated list.
     */
    private List<Item> children(String id) throws IOException {
        ArrayList<Item> out=new ArrayList<>();
        Uri children=DocumentsContract.buildChildDocumentsUriUsingTree(tree,id);
        try(Cursor cursor=resolver.query(children,new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,DocumentsContract.Document.COLUMN_MIME_TYPE},
            null,null,null)) {
            if(cursor==null) throw new IOException("manual_removed");
            while(cursor.moveToNext()) {
                if(out.size()>=2002) throw new IOException("manual_catalogue_limit");
                out.add(new Item(cursor.getString(0),cursor.getString(1),cursor.getString(2)));
            }
        }
        return out;
    }
    /**
     * Exactly one child may carry the display name; two matches throw instead of picking one
     * arbitrarily.
     */
    private static Item named(List<Item> items,String name) throws IOException {
        Item found=null;
        for(Item item:items) if(name.equals(item.name)) {
            if(found!=null) throw new IOException("manual_ambiguous");
            found=item;
        }
        if(found==null) throw new IOException("manual_missing_"+name);
        return found;
    }
    List<ManualArchive.Entry> catalogue() throws Exception {
        String rootId=DocumentsContract.getTreeDocumentId(tree);
        List<Item> top=children(rootId);
        Item list=named(top,"catalogue.txt");
        // At most 128 bytes are read and compared byte for byte with the fixed ASCII header line.
        byte[] header=ManualArchive.readBounded(resolver.openInputStream(documentUri(list.id)),128);
        if(!Arrays.equals(header,"NYSD-CATALOGUE-1\n".getBytes(StandardCharsets.US_ASCII)))
            throw new IOException("manual_catalogue");
        ArrayList<ManualArchive.Entry> out=new ArrayList<>();
        for(Item item:top) {
            // A .pending name anywhere at the top level aborts the whole catalogue, whatever order
            // the provider lists children in; other non-UUID names are skipped.
            if(item.name.endsWith(".pending")) throw new IOException("manual_incomplete_sd");
            if(!item.name.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) continue;
            if(!DocumentsContract.Document.MIME_TYPE_DIR.equals(item.mime))
                throw new IOException("manual_directory");
            List<Item> recordItems=children(item.id);
            Item record=named(recordItems,"record.txt");
            ManualArchive.Entry entry=new ManualArchive.Entry(ManualArchive.readBounded(
                resolver.openInputStream(documentUri(record.id)),255));
            if(!item.name.equals(entry.id)) throw new IOException("manual_manifest_id");
            out.add(entry);
            // A catalogue with more than 1000 entries fails as a whole.
            if(out.size()>1000) throw new IOException("manual_catalogue_limit");
        }
        return out;
    }
    /**
     * Returns {imported, skipped}. An entry whose directory or audio.wav is gone since catalogue
     * ran throws and ends the import.
     */
    int[] importAll(ManualArchive archive,List<ManualArchive.Entry> catalogue) throws Exception {
        int imported=0,skipped=0;
        List<Item> top=children(DocumentsContract.getTreeDocumentId(tree));
        for(ManualArchive.Entry entry:catalogue) {
            List<Item> files=children(named(top,entry.id).id);
            Item audio=named(files,"audio.wav");
            if(archive.importEntry(entry,resolver.openInputStream(documentUri(audio.id)))) imported++;
            else skipped++;
        }
        return new int[]{imported,skipped};
    }
}
