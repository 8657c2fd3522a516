/*
 * Keeps one owner's review decisions on disk, keyed by event id, along with small side files for
 * the pause code, the selection mode, cached selections, held automatic rows and a sound-group
 * profile. Rows are loaded once from the "decisions" file into an in-memory map. Each change
 * copies that map, writes the whole copy to a temporary file, forces it to storage, renames it
 * atomically over the old file and syncs the directory, and only then swaps the copy in. Reconcile
 * methods merge server status and revision into local rows while keeping newer or unpushed local
 * edits. Public methods are synchronized on the journal so these steps never interleave.
 */
package fr.alveren.pilot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class ReviewJournal {
    /**
     * Upper bound on decision rows and on cached selection files; both load and save refuse to go
     * past it.
     */
    static final int MAX = 2_000;
    /**
     * Largest decisions file that load will accept, one mebibyte.
     */
    static final int MAX_FILE = 1024 * 1024;
    /**
     * Immutable decision for one event: local status, why it was set, the profile it was judged
     * under, the server revision it is based on, and dirty, which action and undo set and
     * accepted, synced and the reconcile methods can clear.
     */
    static final class Row {
        final String status; final String reason; final String profile;
        final long remoteRevision; final boolean dirty;
        Row(String status,String reason,String profile,long revision,boolean dirty) {
            this.status=status; this.reason=reason; this.profile=profile;
            remoteRevision=revision; this.dirty=dirty;
        }
    }
    private final PhoneArchive.DirectorySync sync;
    private final File directory;
    /**
     * Replaced as a whole by save and never changed in place, so a failed write leaves the
     * previous map in effect.
     */
    private Map<String,Row> rows = new LinkedHashMap<>();
    /**
     * The subdirectory is named by PhoneArchive.sha of the owner, which gives each owner a
     * separate journal; a null or empty owner is refused before anything is created. Both base and
     * its parent go through the directory sync once the directories exist. A corrupt decisions
     * file makes construction throw instead of starting empty.
     */
    ReviewJournal(File base,String owner,PhoneArchive.DirectorySync sync) throws Exception {
        this.sync=sync;
        if(owner==null||owner.isEmpty()) throw new IOException("review_owner");
        if(!base.isDirectory()&&!base.mkdir()) throw new IOException("review_directory");
        directory=new File(base,PhoneArchive.sha(owner.getBytes(StandardCharsets.UTF_8)));
        if(!directory.isDirectory()&&!directory.mkdir()) throw new IOException("review_directory");
        sync.sync(base); sync.sync(base.getParentFile());
        File file=new File(directory,"decisions");
        if(file.exists()) load(file);
    }
    /**
     * Ids become parts of file names (selection-, legacy-pending-), so only 1 to 128 letters,
     * digits, underscores and hyphens are accepted, which keeps dots and path separators out of
     * them.
     */
    private static void checkId(String id) throws IOException {
        if(id==null||!id.matches("[A-Za-z0-9_-]{1,128}"))
            throw new IOException("review_event");
    }
    private static boolean isKnownStatus(String status) {
        return status.equals("kept")||status.equals("ignored")||status.equals("unreviewed");
    }
    /**
     * Layout: int schema 1, int count, then for each row four modified-UTF strings, a long
     * revision and a boolean. An unknown status, a reason over 64 chars, a profile over 256 chars,
     * a negative revision, a repeated id or any trailing byte fails the whole load.
     */
    private void load(File file) throws Exception {
        if(file.length()>MAX_FILE||Files.isSymbolicLink(file.toPath()))
            throw new IOException("review_integrity");
        try(DataInputStream in=new DataInputStream(new FileInputStream(file))) {
            if(in.readInt()!=1) throw new IOException("review_schema");
            int count=in.readInt();
            if(count<0||count>MAX) throw new IOException("review_count");
            for(int i=0;i<count;i++) {
                String id=in.readUTF(), status=in.readUTF(), reason=in.readUTF(),
                        profile=in.readUTF();
                long revision=in.readLong(); boolean dirty=in.readBoolean();
                checkId(id);
                if(!isKnownStatus(status)
                        ||reason.length()>64||profile.length()>256||revision<0
                        ||rows.put(id,new Row(status,reason,profile,revision,dirty))!=null)
                    throw new IOException("review_integrity");
            }
            // Bytes left after the declared count count as corruption, just like a short file.
            if(in.read()!=-1) throw new IOException("review_integrity");
        }
    }
    /**
     * Null when no decision is recorded for the id.
     */
    synchronized Row get(String id) { return rows.get(id); }
    /**
     * The live map is swapped only after the rename and directory sync succeed, so an exception
     * leaves rows as they were. Either path being a symlink aborts before writing.
     */
    private void save(Map<String,Row> next) throws Exception {
        if(next.size()>MAX) throw new IOException("review_full");
        File temporary=new File(directory,"decisions.next"), file=new File(directory,"decisions");
        if(Files.isSymbolicLink(temporary.toPath())||Files.isSymbolicLink(file.toPath()))
            throw new IOException("review_symlink");
        try(FileOutputStream raw=new FileOutputStream(temporary);
            DataOutputStream out=new DataOutputStream(raw)) {
            out.writeInt(1); out.writeInt(next.size());
            for(Map.Entry<String,Row> entry:next.entrySet()) {
                Row row=entry.getValue();
                out.writeUTF(entry.getKey()); out.writeUTF(row.status);
                out.writeUTF(row.reason); out.writeUTF(row.profile);
                out.writeLong(row.remoteRevision); out.writeBoolean(row.dirty);
            }
            // Data is forced to storage before the rename, so the name "decisions" never points at
            // a partly written file.
            out.flush(); raw.getFD().sync();
        }
        Files.move(temporary.toPath(),file.toPath(),StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        sync.sync(directory); rows=next;
    }
    /**
     * A LinkedHashMap copy keeps insertion order, so re-putting an existing id keeps its position
     * in the saved file.
     */
    private void putRow(String id,Row row) throws Exception {
        checkId(id); if(!isKnownStatus(row.status)) throw new IOException("review_status");
        Map<String,Row> next=new LinkedHashMap<>(rows);
        next.put(id,row); save(next);
    }
    /**
     * Records a user decision as dirty with an empty profile and returns the earlier row (null if
     * none), which the caller can hand to undo.
     */
    synchronized Row action(String id,String status,String reason,long baseRevision) throws Exception {
        Row previous=rows.get(id);
        putRow(id,new Row(status,reason,"",baseRevision,true));
        return previous;
    }
    /**
     * Restores the earlier status, or unreviewed when there was none, with reason manual_undo. It
     * stays dirty so it is pushed again.
     */
    synchronized void undo(String id,Row previous,long baseRevision) throws Exception {
        putRow(id,previous==null ? new Row("unreviewed","manual_undo","",baseRevision,true)
            : new Row(previous.status,"manual_undo","",baseRevision,true));
    }
    /**
     * True for reasons produced by profile classification rather than a person; a null row is
     * never automatic.
     */
    static boolean automatic(Row row) {
        return row!=null&&Arrays.asList("outside_profile","uncertain","profile_match",
            "analysis_pending").contains(row.reason);
    }
    /**
     * An older server revision never overwrites a row. An equal revision leaves a dirty manual row
     * alone but replaces a dirty automatic one. For example, a dirty uncertain row at 5 is
     * replaced by server revision 5, while a dirty manual_undo row at 5 waits for 6. Before a
     * dirty automatic row is replaced, its status, reason, profile and revision are held once in a
     * legacy-pending file. Server kept becomes reason manual, ignored becomes remote_manual and
     * unreviewed becomes server, all clean.
     */
    synchronized Row reconcileServer(String id,String status,long revision) throws Exception {
        checkId(id); if(!isKnownStatus(status)||revision<0) throw new IOException("review_remote");
        Row previous=rows.get(id);
        if(previous!=null&&(revision<previous.remoteRevision
            ||previous.dirty&&!automatic(previous)&&revision<=previous.remoteRevision))
            return previous;
        if(previous!=null&&previous.dirty&&automatic(previous)&&!hasHeldAutomatic(id))
            writeSelection("legacy-pending-"+id,previous.status,previous.reason+"\n"+
                previous.profile+"\n"+previous.remoteRevision);
        Row next=new Row(status,status.equals("kept")?"manual":status.equals("ignored")?"remote_manual":
            "server","",revision,false);
        putIfChanged(id,next); return next;
    }
    synchronized boolean hasHeldAutomatic(String id) throws Exception {
        checkId(id); return new File(directory,"legacy-pending-"+id).isFile();
    }
    /**
     * Temporaries ending in .next are excluded from the count; a failed directory listing counts
     * as zero.
     */
    synchronized int heldAutomaticCount() {
        String[] files=directory.list((dir,name)->name.startsWith("legacy-pending-")
            &&!name.endsWith(".next"));
        return files==null?0:files.length;
    }
    /**
     * Takes the server's answer after a conflict. The revision must be strictly newer than the
     * local one, otherwise this throws. The stored row is clean with reason remote_manual.
     */
    synchronized void conflict(String id,String status,long revision) throws Exception {
        Row previous=rows.get(id);
        if(!isKnownStatus(status)||revision<0||previous!=null&&revision<=previous.remoteRevision)
            throw new IOException("review_conflict_receipt");
        putRow(id,new Row(status,"remote_manual","",revision,false));
    }
    /**
     * A missing file means no pause (empty string). An oversized, symlinked, wrongly versioned or
     * unrecognised file reads as review_writes_paused, so doubt pauses writes.
     */
    synchronized String reviewPause() throws Exception {
        File file=new File(directory,"server-review-pause");
        if(!file.exists()) return "";
        if(file.length()>128||Files.isSymbolicLink(file.toPath()))
            return "review_writes_paused";
        try(DataInputStream in=new DataInputStream(new FileInputStream(file))) {
            if(in.readInt()!=1) return "review_writes_paused";
            String code=in.readUTF();
            return Arrays.asList("","review_client_upgrade_required",
                "review_writes_paused").contains(code)?code:"review_writes_paused";
        }
    }
    synchronized void reviewPause(String code) throws Exception {
        if(!Arrays.asList("","review_client_upgrade_required",
            "review_writes_paused").contains(code)) throw new IOException("review_pause");
        // Writes only when the code differs from the one read back, so repeating the same code
        // costs no disk write.
        if(!code.equals(reviewPause())) writeSelection("server-review-pause",code,null);
    }
    /**
     * LEGACY when no file exists; unlike the pause code, a bad file throws instead of falling
     * back.
     */
    synchronized String selectionMode() throws Exception {
        File file=new File(directory,"server-selection-mode");
        if(!file.exists()) return "LEGACY";
        if(file.length()>128||Files.isSymbolicLink(file.toPath()))
            throw new IOException("review_selection_cache");
        try(DataInputStream in=new DataInputStream(new FileInputStream(file))) {
            if(in.readInt()!=1) throw new IOException("review_selection_cache");
            return in.readUTF();
        }
    }
    synchronized void selectionMode(String mode) throws Exception {
        if(!Arrays.asList("LEGACY","MANAGED","UNSUPPORTED").contains(mode))
            throw new IOException("review_selection_mode");
        writeSelection("server-selection-mode",mode,null);
    }
    /**
     * Returns {hash, body}, or null when nothing is cached. The hash must be 64 lowercase hex
     * chars, the body at most 8192 chars, and there must be no trailing byte.
     */
    synchronized String[] selection(String id) throws Exception {
        checkId(id); File file=new File(directory,"selection-"+id);
        if(!file.exists()) return null;
        if(file.length()>16*1024||Files.isSymbolicLink(file.toPath()))
            throw new IOException("review_selection_cache");
        try(DataInputStream in=new DataInputStream(new FileInputStream(file))) {
            if(in.readInt()!=1) throw new IOException("review_selection_cache");
            String hash=in.readUTF(), body=in.readUTF();
            if(!hash.matches("[0-9a-f]{64}")||body.length()>8192||in.read()!=-1)
                throw new IOException("review_selection_cache");
            return new String[]{hash,body};
        }
    }
    synchronized void selection(String id,String hash,String body) throws Exception {
        checkId(id); if(!hash.matches("[0-9a-f]{64}")||body.length()>8192)
            throw new IOException("review_selection_cache");
        File existing=new File(directory,"selection-"+id);
        // New ids are refused once MAX selection files exist; replacing an existing one skips the
        // count.
        if(!existing.exists()) {
            String[] present=directory.list((directory,name)->name.startsWith("selection-"));
            if(present==null||present.length>=MAX) throw new IOException("review_full");
        }
        writeSelection("selection-"+id,hash,body);
    }
    /**
     * Same temporary-file, fsync, atomic-rename and directory-sync order as save, for a file
     * holding the version and one or two strings. A null second string is simply not written.
     */
    private void writeSelection(String name,String first,String second) throws Exception {
        File temporary=new File(directory,name+".next"),file=new File(directory,name);
        if(Files.isSymbolicLink(temporary.toPath())||Files.isSymbolicLink(file.toPath()))
            throw new IOException("review_symlink");
        try(FileOutputStream raw=new FileOutputStream(temporary);
            DataOutputStream out=new DataOutputStream(raw)) {
            out.writeInt(1); out.writeUTF(first); if(second!=null) out.writeUTF(second);
            out.flush(); raw.getFD().sync();
        }
        Files.move(temporary.toPath(),file.toPath(),StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING); sync.sync(directory);
    }
    /**
     * Older server revisions are ignored. At an equal revision a dirty row is kept, unless it is
     * an outside_profile or uncertain row judged under a different profile, which is recomputed.
     */
    synchronized Row reconcile(String id,String status,long revision,String profile,
            SoundSelection.Decision decision) throws Exception {
        checkId(id); if(!isKnownStatus(status)||revision<0)
            throw new IOException("review_remote");
        Row current=rows.get(id);
        if(current!=null&&revision<current.remoteRevision) return current;
        if(current!=null&&current.dirty&&revision<=current.remoteRevision
            &&(!current.reason.equals("outside_profile")
                &&!current.reason.equals("uncertain")||current.profile.equals(profile)))
            return current;
        // A local profile-based classification may override a remote "ignored"
        boolean automatic=current!=null&&(current.reason.equals("outside_profile")
            ||current.reason.equals("uncertain"))&&(revision<=current.remoteRevision
            ||current.dirty&&current.status.equals(status));
        // By here the server revision is at least the local one. The automatic flag is true only
        // for a profile classification whose revision is unchanged or whose dirty status already
        // equals the server's. Server kept always wins.
        if(status.equals("kept")) {
            Row next=new Row("kept","manual","",revision,false);
            putIfChanged(id,next); return next;
        }
        if(status.equals("ignored")&&!automatic) {
            // The existing reason survives only for a clean row at exactly this revision;
            // otherwise it becomes remote_manual.
            Row next=new Row("ignored",current!=null&&!current.dirty&&revision==current.remoteRevision?
                current.reason:"remote_manual","",revision,false);
            putIfChanged(id,next); return next;
        }
        if(decision.state.equals("pending")) {
            Row next=new Row(status,"analysis_pending",profile,revision,false);
            putIfChanged(id,next); return next;
        }
        // Example: server unreviewed and decision trash give local ignored, dirty because it
        // differs from the server. Server ignored and decision trash give ignored, clean.
        String local=decision.state.equals("trash")?"ignored":"unreviewed";
        Row next=new Row(local,decision.reason,profile,revision,!local.equals(status));
        putIfChanged(id,next); return next;
    }
    /**
     * Compares every field and writes only when something differs, so reconciling unchanged rows
     * causes no full rewrite.
     */
    private void putIfChanged(String id,Row next) throws Exception {
        Row current=rows.get(id);
        if(current==null||!current.status.equals(next.status)||!current.reason.equals(next.reason)
            ||!current.profile.equals(next.profile)||current.remoteRevision!=next.remoteRevision
            ||current.dirty!=next.dirty) putRow(id,next);
    }
    /**
     * Called after a push; unknown ids and revisions not newer than the local one are ignored. If
     * the server now matches, the row becomes clean at the new revision. Otherwise it moves to the
     * new revision but stays dirty, and only when its remoteRevision still equals the one captured
     * at push time.
     */
    synchronized void accepted(String id,Row localAtPush,long revision,boolean matchesServer)
            throws Exception {
        Row current=rows.get(id);
        if(current==null) return;
        if(revision>current.remoteRevision) {
            if(matchesServer) putRow(id,new Row(current.status,current.reason,current.profile,
                revision,false));
            else if(current.dirty&&current.remoteRevision==localAtPush.remoteRevision)
                putRow(id,new Row(current.status,current.reason,current.profile,revision,true));
            return;
        }
    }
    /**
     * Clears dirty and adopts the revision only while the local status still equals the synced
     * one, so a later local change to another status stays pending.
     */
    synchronized void synced(String id,String status,long revision) throws Exception {
        Row current=rows.get(id);
        if(current!=null&&current.status.equals(status))
            putRow(id,new Row(status,current.reason,current.profile,revision,false));
    }
    /**
     * Layout: version, revision, count, then ids in SoundGroups.IDS order, which makes the file
     * order independent of the set's iteration order.
     */
    synchronized void profile(Set<String> profile,long revision) throws Exception {
        if(!SoundGroups.valid(profile)||revision<0) throw new IOException("review_profile");
        File temporary=new File(directory,"profile.next"),file=new File(directory,"profile");
        try(FileOutputStream raw=new FileOutputStream(temporary);
            DataOutputStream out=new DataOutputStream(raw)) {
            out.writeInt(1); out.writeLong(revision); out.writeInt(profile.size());
            for(String id:SoundGroups.IDS) if(profile.contains(id)) out.writeUTF(id);
            out.flush(); raw.getFD().sync();
        }
        Files.move(temporary.toPath(),file.toPath(),StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING); sync.sync(directory);
    }
    /**
     * -1 when no profile has been stored.
     */
    synchronized long profileRevision() throws Exception {
        File file=new File(directory,"profile");
        if(!file.exists()) return -1;
        try(DataInputStream in=new DataInputStream(new FileInputStream(file))) {
            if(in.readInt()!=1) throw new IOException("review_profile");
            return in.readLong();
        }
    }
    /**
     * Null when none is stored. Files over 256 bytes, counts outside 0 to 7, repeated ids,
     * trailing bytes and sets that SoundGroups.valid refuses all throw.
     */
    synchronized LinkedHashSet<String> profile() throws Exception {
        File file=new File(directory,"profile");
        if(!file.exists()) return null;
        if(file.length()>256) throw new IOException("review_profile");
        try(DataInputStream in=new DataInputStream(new FileInputStream(file))) {
            if(in.readInt()!=1||in.readLong()<0) throw new IOException("review_profile");
            int count=in.readInt();
            if(count<0||count>7) throw new IOException("review_profile");
            LinkedHashSet<String> profile=new LinkedHashSet<>();
            for(int i=0;i<count;i++) if(!profile.add(in.readUTF()))
                throw new IOException("review_profile");
            if(in.read()!=-1||!SoundGroups.valid(profile)) throw new IOException("review_profile");
            return profile;
        }
    }
}
