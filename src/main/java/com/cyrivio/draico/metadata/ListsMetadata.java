/*
 * Keeps an in-memory index of word-list workbooks, kanji filter workbooks and one revision
 * workbook, rebuilt from the .xlsx files found on disk. Construction runs checkFiles, which
 * rescans the lists folder, then the filters folder, then reloads or rewrites the revision file.
 * Later rescans reuse existing metadata objects, so their in-memory state survives. Lookups by
 * path search the sorted sets, and saveChanges writes each dirty workbook and queues changed list
 * and revision files for upload. Static helpers write built-in kanji filter workbooks on a
 * background thread, asking on the main thread before overwriting and waiting on two shared static
 * flags for the answer.
 */
package com.cyrivio.draico.metadata;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.db_v2.UploadFileTask;
import com.cyrivio.draico.jlex.R;
import com.cyrivio.draico.jlex.SystemSettings;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Instances are Serializable, but the static fields lock, answer and wait belong to the class and
 * are never part of a serialized instance.
 */
public class ListsMetadata implements Serializable {
    private static final String TAG = "ListsMetadata";
    /**
     * Ordered by ListMetadata's own ordering; getList relies on that ordering to find an entry
     * from its path. Stays null until the first checkLists call, which is how checkLists tells a
     * first scan from a rescan.
     */
    private TreeSet<ListMetadata> lists;
    /**
     * Same role as lists, for workbooks under CommonValues.BASE_FILTERS. Null until
     * checkKanjiLists runs for the first time.
     */
    private TreeSet<KanjiListMetadata> kanjiLists;
    /**
     * Created once in checkFiles from CommonValues.REVISIONLIST and kept afterwards; later
     * checkFiles calls reload or rewrite its file instead of replacing the object.
     */
    private RevisionMetadata revMetadata;

    /**
     * Set to true by saveChanges after it saves a kanji list, so saveChanges returns true even
     * when it started no upload.
     */
    private boolean needsUpdate = false;

    /**
     * Folder scanned for word lists; the one-argument constructor keeps CommonValues.BASE_LISTS.
     * The current and recipient list paths are always built from CommonValues.BASE_LISTS and
     * ignore this field.
     */
    private String path = CommonValues.BASE_LISTS;

    /**
     * Assigns path before calling checkFiles, so the very first scan already reads the given
     * folder.
     */
    public ListsMetadata(Context context, String path) {
        this.path = path;
        checkFiles(context);
    }

    public ListsMetadata(Context context) {
        checkFiles(context);
    }

    /**
     * Class-wide instance, created lazily by getLock.
     */
    private static Lock lock;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Lock getLock() {
        if (lock == null) {
            lock = new Lock();
        }
        return lock;
    }

    /**
     * Builds or refreshes lists from the .xlsx files directly inside path, creating the folder if
     * it is missing. On the first call each file gets a new ListMetadata, and only those whose
     * getName returns non-null are kept. On later calls a file that already has metadata reuses
     * that object after updateFromXLSX, and other files get new metadata without the name check.
     * Files no longer on disk drop out, because the set is rebuilt from the listing alone.
     */
    private void checkLists(Context context) {
        File folder = new File(path);
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        // Accepts only regular files whose name ends in .xlsx; subfolders and other files are
        // ignored.
        File[] newFiles = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().endsWith(".xlsx");
            }
        });
        // A null set means this is the first scan for this instance.
        if (this.lists == null) {
            this.lists = new TreeSet<>();
            for (File f : newFiles) {
                ListMetadata lmd = new ListMetadata(context, f.getPath());
                if (lmd.getName(context) != null) {
                    lists.add(lmd);
                }
            }
        } else {
            // Collected into a new set and swapped in only at the end, so getList inside the loop
            // still searches the previous set and can find the old objects.
            TreeSet<ListMetadata> all = new TreeSet<>();
            for (File f : newFiles) {
                ListMetadata omd = getList(f.getPath());
                if (omd != null) {
                    // Refreshing the existing object instead of replacing it keeps whatever state
                    // it holds in memory, such as its active flag.
                    omd.updateFromXLSX(context);
                    all.add(omd);
                } else {
                    ListMetadata nmd = new ListMetadata(context, f.getPath());
                    all.add(nmd);
                }
            }
            this.lists = all;
        }
    }

    /**
     * Same scan as checkLists, but over the fixed CommonValues.BASE_FILTERS folder and only for
     * names ending in .kanji.xlsx. When the folder did not exist it is created and the JLPT filter
     * workbooks are generated with replace false; that generation runs on its own thread, as
     * started by the array-based generateKanjiFilters.
     */
    private void checkKanjiLists(Context context) {
        File folder = new File(CommonValues.BASE_FILTERS);
        if (!folder.isDirectory()) {
            folder.mkdirs();
            generateKanjiFilters(context, "jlpt", false);
        }
        File[] newFiles = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().endsWith(".kanji.xlsx");
            }
        });
        // First scan: every matching file becomes new metadata, and files for which getName
        // returns null are left out.
        if (this.kanjiLists == null) {
            this.kanjiLists = new TreeSet<>();
            for (File f : newFiles) {
                KanjiListMetadata lmd = new KanjiListMetadata(context, f.getPath());
                if (lmd.getName(context) != null) {
                    kanjiLists.add(lmd);
                }
            }
        } else {
            // Rebuilt into a fresh set so getKanjiList keeps reading the old one during the loop;
            // a file that already has metadata is refreshed in place, so that object is preserved.
            TreeSet<KanjiListMetadata> all = new TreeSet<>();
            for (File f : newFiles) {
                KanjiListMetadata omd = getKanjiList(f.getPath());
                if (omd != null) {
                    omd.updateFromXLSX(context);
                    all.add(omd);
                } else {
                    KanjiListMetadata nmd = new KanjiListMetadata(context, f.getPath());
                    all.add(nmd);
                }
            }
            this.kanjiLists = all;
        }
    }

    /**
     * Dispatches on the type key to one of the four built-in generators and passes replace through
     * unchanged; any other key does nothing.
     */
    public static void generateKanjiFilters(Context context, String type, boolean replace) {
        switch (type) {
            case "jlpt":
                generateJLPTFilters(context, replace);
                break;
            case "mnn":
                generateMinnaNoNihongoFilters(context, replace);
                break;
            case "gnk":
                generateGenkiFilters(context, replace);
                break;
            case "bkb":
                generateBasicKanjiBookFilters(context, replace);
                break;
        }
    }

    /**
     * Overwrite answer shared between the dialog listeners on the main thread and the generator
     * thread; volatile so the polling thread sees the listeners' writes. Reset at the start of
     * each array-based generateKanjiFilters call and again after each file is written.
     */
    private static volatile boolean answer = false;

    /**
     * Fills three parallel arrays (kanji text, display name, file name), where index i describes
     * one workbook, and hands them to the array-based generateKanjiFilters. The arrays must stay
     * the same length, because the writer loop runs over fnames and reads the other two with the
     * same index.
     */
    public static void generateJLPTFilters(Context context, boolean replace) {
        String[] kanjis = new String[5];
        kanjis[0] = "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4e0a\u4e0b\u4e2d\u4eba\u4eca\u4f11\u4f55\u5148\u5165\u5186\u51fa\u5206\u524d\u5317\u5348\u534a\u5357\u53cb\u53f3\u540d\u56fd\u571f\u5916\u5927\u5929\u5973\u5b50\u5b66\u5c0f\u5c71\u5ddd\u5de6\u5e74\u5f8c\u65e5\u6642\u66f8\u6708\u6728\u672c\u6765\u6771\u6821\u6bcd\u6bce\u6c17\u6c34\u706b\u7236\u751f\u7537\u767d\u805e\u884c\u897f\u898b\u8a71\u8a9e\u8aad\u8eca\u91d1\u9577\u9593\u96e8\u96fb\u98df\u9ad8";
        kanjis[1] = "\u4e0d\u4e16\u4e3b\u4e8b\u4eac\u4ed5\u4ee3\u4ee5\u4f1a\u4f4f\u4f53\u4f5c\u4f7f\u501f\u5143\u5144\u516c\u5199\u51ac\u5207\u5225\u529b\u52c9\u52d5\u533b\u53bb\u53e3\u53e4\u53f0\u540c\u5473\u54c1\u54e1\u554f\u56f3\u5730\u5802\u5834\u58f2\u590f\u5915\u591a\u591c\u59b9\u59c9\u59cb\u5b57\u5b89\u5ba4\u5bb6\u5c11\u5c4b\u5de5\u5e30\u5e83\u5e97\u5ea6\u5efa\u5f1f\u5f37\u5f85\u5fc3\u601d\u6025\u60aa\u610f\u624b\u6301\u6559\u6587\u6599\u65b0\u65b9\u65c5\u65cf\u65e9\u660e\u6620\u6625\u663c\u66dc\u6709\u670d\u671d\u696d\u697d\u6b4c\u6b62\u6b63\u6b69\u6b7b\u6ce8\u6d0b\u6d77\u6f22\u725b\u7269\u7279\u72ac\u7406\u7528\u7530\u753a\u753b\u754c\u75c5\u767a\u7684\u76ee\u771f\u7740\u77e5\u7814\u793e\u79c1\u79cb\u7a76\u7a7a\u7acb\u7b54\u7d19\u7d42\u7fd2\u8003\u8005\u8089\u81ea\u8272\u82b1\u82f1\u8336\u89aa\u8a00\u8a08\u8a66\u8cb7\u8cb8\u8cea\u8d64\u8d70\u8d77\u8db3\u8ee2\u8fd1\u9001\u901a\u9031\u904b\u9053\u91cd\u91ce\u9280\u958b\u9662\u96c6\u9752\u97f3\u984c\u98a8\u98ef\u98f2\u9928\u99c5\u9a13\u9b5a\u9ce5\u9ed2";
        kanjis[2] = "\u4e0e\u4e21\u4e57\u4e88\u4e89\u4e92\u4ea1\u4ea4\u4ed6\u4ed8\u4ef6\u4efb\u4f1d\u4f3c\u4f4d\u4f59\u4f8b\u4f9b\u4fbf\u4fc2\u4fe1\u5012\u5019\u5024\u5049\u5074\u5076\u5099\u50cd\u512a\u5149\u5168\u5171\u5177\u5185\u51b7\u51e6\u5217\u521d\u5224\u5229\u5230\u5236\u523b\u5272\u52a0\u52a9\u52aa\u52b4\u52d9\u52dd\u52e4\u5316\u5358\u5371\u539f\u53c2\u53cd\u53ce\u53d6\u53d7\u53ef\u53f7\u5408\u5411\u541b\u5426\u5438\u5439\u544a\u547c\u547d\u548c\u5546\u559c\u56de\u56e0\u56f0\u5712\u5728\u5831\u5897\u58f0\u5909\u5922\u592a\u592b\u5931\u597d\u59bb\u5a18\u5a5a\u5a66\u5b58\u5b85\u5b88\u5b8c\u5b98\u5b9a\u5b9f\u5ba2\u5bb3\u5bb9\u5bbf\u5bc4\u5bcc\u5bd2\u5bdd\u5bdf\u5bfe\u5c40\u5c45\u5dee\u5e02\u5e2b\u5e2d\u5e38\u5e73\u5e78\u5e7e\u5ea7\u5ead\u5f0f\u5f15\u5f53\u5f62\u5f79\u5f7c\u5f92\u5f97\u5fa1\u5fc5\u5fd8\u5fd9\u5ff5\u6012\u6016\u6027\u6050\u6065\u606f\u60b2\u60c5\u60f3\u611b\u611f\u6163\u6210\u6226\u623b\u6240\u624d\u6253\u6255\u6295\u6298\u629c\u62b1\u62bc\u62db\u6307\u6355\u639b\u63a2\u652f\u653e\u653f\u6557\u6563\u6570\u65ad\u6613\u6614\u6628\u6669\u666f\u6674\u6697\u66ae\u66f2\u66f4\u6700\u671b\u671f\u672a\u672b\u675f\u676f\u679c\u683c\u69cb\u69d8\u6a29\u6a2a\u6a5f\u6b20\u6b21\u6b32\u6b6f\u6b73\u6b8b\u6bb5\u6bba\u6c11\u6c42\u6c7a\u6cbb\u6cd5\u6cf3\u6d17\u6d3b\u6d41\u6d6e\u6d88\u6df1\u6e08\u6e21\u6e2f\u6e80\u6f14\u70b9\u7136\u7159\u71b1\u72af\u72b6\u732b\u738b\u73fe\u7403\u7523\u7531\u7533\u7559\u756a\u7591\u75b2\u75db\u767b\u7686\u76d7\u76f4\u76f8\u7720\u77f3\u7834\u78ba\u793a\u793c\u7956\u795e\u798f\u79d1\u7a0b\u7a2e\u7a4d\u7a81\u7a93\u7b11\u7b49\u7bb1\u7c73\u7cbe\u7d04\u7d44\u7d4c\u7d66\u7d75\u7d76\u7d9a\u7dd2\u7f6a\u7f6e\u7f8e\u8001\u8033\u8077\u80b2\u80cc\u80fd\u8179\u821e\u8239\u826f\u82e5\u82e6\u8349\u843d\u8449\u85ac\u8853\u8868\u8981\u898f\u899a\u89b3\u89e3\u8a18\u8a2a\u8a31\u8a8d\u8aa4\u8aac\u8abf\u8ac7\u8ad6\u8b58\u8b66\u8b70\u8ca0\u8ca1\u8ca7\u8cac\u8cbb\u8cc7\u8cdb\u8d8a\u8def\u8eab\u8f9e\u8fbc\u8fce\u8fd4\u8ff7\u8ffd\u9000\u9003\u9014\u901f\u9023\u9032\u9045\u904a\u904e\u9054\u9055\u9060\u9069\u9078\u90e8\u90fd\u914d\u9152\u9589\u95a2\u962a\u964d\u9650\u9664\u967a\u967d\u969b\u96d1\u96e3\u96ea\u9759\u975e\u9762\u9774\u9802\u982d\u983c\u9854\u9858\u985e\u98db\u9996\u99ac\u9aea\u9cf4";
        kanjis[3] = "\u4e26\u4e38\u4e45\u4e71\u4e73\u4e7e\u4e86\u4ecb\u4ecf\u4ee4\u4ef2\u4f38\u4f3a\u4f4e\u4f9d\u500b\u500d\u505c\u50be\u50cf\u5104\u5146\u5150\u515a\u5175\u518a\u518d\u51cd\u520a\u5237\u5238\u523a\u5247\u526f\u5287\u52b9\u52c7\u52df\u52e2\u5305\u5339\u533a\u5352\u5354\u5360\u5370\u5375\u539a\u53cc\u53eb\u53ec\u53f2\u5404\u542b\u5468\u54b2\u55ab\u55b6\u56e3\u56f2\u56fa\u5727\u5742\u5747\u578b\u57cb\u57ce\u57df\u5854\u5857\u5869\u5883\u592e\u5965\u59d3\u59d4\u5b63\u5b6b\u5b87\u5b9d\u5bfa\u5c01\u5c02\u5c06\u5c0a\u5c0e\u5c4a\u5c64\u5ca9\u5cb8\u5cf6\u5dde\u5de8\u5dfb\u5e03\u5e0c\u5e2f\u5e3d\u5e45\u5e72\u5e7c\u5e81\u5e8a\u5e95\u5e9c\u5eab\u5ef6\u5f31\u5f8b\u5fa9\u5feb\u604b\u60a3\u60a9\u618e\u6238\u627f\u6280\u62c5\u62dd\u62fe\u631f\u635c\u6368\u6383\u6398\u63a1\u63a5\u63db\u640d\u6539\u656c\u65e7\u6607\u661f\u666e\u66b4\u66c7\u66ff\u672d\u673a\u6750\u6751\u677f\u6797\u679a\u679d\u67af\u67d4\u67f1\u67fb\u6804\u6839\u68b0\u68d2\u68ee\u690d\u6975\u6a4b\u6b27\u6b66\u6b74\u6bbf\u6bd2\u6bd4\u6bdb\u6c37\u6c38\u6c57\u6c5a\u6c60\u6c88\u6cb3\u6cb8\u6cb9\u6cc1\u6cc9\u6cca\u6ce2\u6ce5\u6d45\u6d74\u6d99\u6db2\u6dbc\u6df7\u6e05\u6e1b\u6e29\u6e2c\u6e56\u6e6f\u6e7e\u6e7f\u6e96\u6eb6\u6ef4\u6f01\u6fc3\u6fef\u706f\u7070\u70ad\u7121\u713c\u7167\u71c3\u71e5\u7206\u7247\u7248\u7389\u73cd\u74f6\u7518\u755c\u7565\u7573\u7642\u76ae\u76bf\u7701\u770c\u77ed\u7802\u786c\u78e8\u7948\u795d\u796d\u7981\u79d2\u79fb\u7a0e\u7ae0\u7ae5\u7af6\u7af9\u7b26\u7b46\u7b52\u7b97\u7ba1\u7bc9\u7c21\u7c4d\u7c89\u7c92\u7cf8\u7d05\u7d14\u7d30\u7d39\u7d61\u7dbf\u7dcf\u7dd1\u7dda\u7de8\u7df4\u7e3e\u7f36\u7f72\u7fa4\u7fbd\u7fcc\u8015\u808c\u80a9\u80af\u80c3\u80f8\u8102\u8133\u8155\u8170\u819a\u81d3\u81e3\u821f\u822a\u822c\u82b8\u8352\u8377\u83d3\u83dc\u8457\u84b8\u8535\u8584\u866b\u8840\u8863\u888b\u88ab\u88c5\u88cf\u88dc\u8907\u89d2\u89e6\u8a13\u8a2d\u8a5e\u8a70\u8a8c\u8ab2\u8af8\u8b1b\u8c37\u8c4a\u8c61\u8c9d\u8ca8\u8ca9\u8caf\u8cbf\u8cde\u8ce2\u8d08\u8d85\u8de1\u8e0a\u8ecd\u8ed2\u8edf\u8efd\u8f2a\u8f38\u8f9b\u8fb2\u8fba\u8ff0\u9006\u9020\u90ca\u90f5\u91cf\u91dd\u920d\u9244\u9271\u9285\u92ed\u9332\u9580\u9632\u9678\u9685\u968e\u96bb\u96c7\u96f2\u96f6\u9707\u9769\u9806\u9810\u9818\u984d\u9999\u99d0\u9aa8\u9ea6\u9ec4\u9f3b\u9f62";
        kanjis[4] = "\u4e01\u4e11\u4e14\u4e18\u4e19\u4e1e\u4e39\u4e43\u4e4b\u4e4f\u4e59\u4e5f\u4e80\u4e95\u4e98\u4e9c\u4ea5\u4ea6\u4ea8\u4eab\u4ead\u4eae\u4ec1\u4ed9\u4eee\u4ef0\u4f01\u4f0a\u4f0d\u4f0e\u4f0f\u4f10\u4f2f\u4f34\u4f36\u4f3d\u4f46\u4f50\u4f51\u4f73\u4f75\u4f83\u4f8d\u4f91\u4fa1\u4fae\u4faf\u4fb5\u4fc3\u4fca\u4fd7\u4fdd\u4fee\u4ff3\u4ff5\u4ff8\u5009\u5016\u5023\u502b\u502d\u5039\u504f\u5065\u5072\u5075\u507d\u508d\u5091\u5098\u50ac\u50b5\u50b7\u50d5\u50da\u50e7\u5100\u5112\u511f\u5141\u5145\u514b\u514d\u5178\u517c\u5192\u5197\u51a0\u51b4\u51b6\u51c6\u51cc\u51dc\u51dd\u51e1\u51ea\u51f1\u51f6\u51f8\u51f9\u5200\u5203\u5208\u5211\u524a\u5256\u525b\u5263\u5264\u5270\u5275\u529f\u52a3\u52b1\u52be\u52c1\u52c5\u52d8\u52e7\u52f2\u52fa\u5301\u5320\u5321\u533f\u5347\u5351\u5353\u535a\u536f\u5373\u5374\u5378\u5384\u5398\u53b3\u53c8\u53ca\u53d4\u53d9\u53e1\u53e5\u53ea\u53f6\u53f8\u5409\u540e\u540f\u5410\u541f\u5442\u5448\u5449\u54c0\u54c9\u54f2\u5504\u5506\u5507\u552f\u5531\u5544\u5553\u5584\u559a\u559d\u55aa\u55ac\u55e3\u5606\u5609\u5631\u5668\u5674\u5687\u56da\u570f\u572d\u5751\u576a\u5782\u57a3\u57f7\u57f9\u57fa\u5800\u5805\u5815\u5824\u582a\u5840\u5841\u584a\u5851\u585a\u587e\u5893\u589c\u58a8\u58b3\u58be\u58c1\u58c7\u58ca\u58cc\u58eb\u58ee\u58f1\u5947\u5948\u5949\u594e\u594f\u5951\u5954\u5968\u596a\u596e\u5974\u5982\u5983\u5984\u598a\u5999\u59a5\u59a8\u59eb\u59fb\u59ff\u5a01\u5a20\u5a2f\u5a46\u5a7f\u5a92\u5a9b\u5ac1\u5acc\u5ae1\u5b09\u5b22\u5b54\u5b5d\u5b5f\u5b64\u5b8f\u5b97\u5b99\u5b9c\u5ba3\u5ba5\u5bae\u5bb0\u5bb4\u5bb5\u5bc2\u5bc5\u5bc6\u5bdb\u5be1\u5be7\u5be9\u5bee\u5bf8\u5c04\u5c09\u5c0b\u5c1a\u5c2d\u5c31\u5c3a\u5c3c\u5c3d\u5c3e\u5c3f\u5c48\u5c55\u5c5e\u5c65\u5c6f\u5c90\u5ca1\u5cac\u5cb3\u5ce0\u5ce1\u5cf0\u5cfb\u5d07\u5d0e\u5d1a\u5d29\u5d50\u5d69\u5d6f\u5dba\u5dcc\u5de1\u5de3\u5de7\u5df1\u5df3\u5df4\u5dfd\u5e06\u5e1d\u5e25\u5e33\u5e55\u5e63\u5e79\u5e7b\u5e7d\u5e84\u5e8f\u5eb6\u5eb7\u5eb8\u5ec3\u5ec9\u5eca\u5ef7\u5f01\u5f0a\u5f10\u5f13\u5f14\u5f18\u5f25\u5f26\u5f27\u5f35\u5f3e\u5f57\u5f66\u5f69\u5f6a\u5f6b\u5f6c\u5f70\u5f71\u5f80\u5f81\u5f84\u5f90\u5f93\u5faa\u5fae\u5fb3\u5fb4\u5fb9\u5fcc\u5fcd\u5fd7\u5fdc\u5fe0\u601c\u6020\u602a\u6052\u6055\u6068\u6069\u606d\u6075\u608c\u6094\u609f\u60a0\u60a6\u60bc\u60c7\u60d1\u60dc\u60df\u60e3\u60e8\u60f0\u6101\u6109\u611a\u6148\u614b\u614e\u6155\u6162\u6167\u6168\u616e\u6170\u6176\u6182\u61a4\u61a7\u61a9\u61b2\u61b6\u61be\u61c7\u61d0\u61f2\u61f8\u6211\u6212\u622f\u623f\u6247\u6249\u6271\u6276\u6279\u6284\u628a\u6291\u6297\u629e\u62ab\u62b5\u62b9\u62bd\u62cd\u62d0\u62d2\u62d3\u62d8\u62d9\u62e0\u62e1\u62ec\u62f3\u62f7\u6311\u6319\u632f\u633f\u636e\u6377\u637a\u6388\u638c\u6392\u63a7\u63a8\u63aa\u63b2\u63cf\u63d0\u63da\u63e1\u63ee\u63f4\u63fa\u642c\u642d\u643a\u643e\u6442\u6458\u6469\u6483\u64a4\u64ae\u64b2\u64c1\u64cd\u64e6\u64ec\u653b\u6545\u654f\u6551\u6562\u6566\u6574\u6575\u6577\u6589\u658e\u6590\u6597\u659c\u65a4\u65a5\u65bc\u65bd\u65cb\u65d7\u65e2\u65e6\u65e8\u65ec\u65ed\u65fa\u6602\u6606\u660c\u662d\u662f\u6634\u6643\u664b\u664f\u665f\u6668\u6676\u667a\u6681\u6687\u6689\u6691\u6696\u66a2\u66a6\u66ab\u66d9\u66f9\u670b\u6714\u6715\u6717\u6731\u6734\u673d\u6749\u674e\u674f\u675c\u6761\u677e\u6790\u67a0\u67a2\u67b6\u67c4\u67ca\u67d0\u67d3\u67da\u67f3\u67fe\u6813\u6817\u681e\u682a\u6838\u683d\u6842\u6843\u6848\u6850\u6851\u685c\u685f\u6885\u6893\u68a2\u68a7\u68a8\u68c4\u68cb\u68da\u68df\u68fa\u690b\u690e\u691c\u6930\u693f\u694a\u6953\u6960\u697c\u6982\u699b\u69d9\u69fb\u69fd\u6a19\u6a21\u6a39\u6a3a\u6a58\u6a80\u6b04\u6b23\u6b3a\u6b3d\u6b3e\u6b53\u6b89\u6b8a\u6b96\u6bb4\u6bbb\u6bc5\u6bec\u6c0f\u6c41\u6c50\u6c5f\u6c70\u6c7d\u6c96\u6c99\u6ca1\u6ca2\u6cbc\u6cbf\u6ccc\u6ce1\u6ce3\u6cf0\u6d1e\u6d25\u6d2a\u6d32\u6d35\u6d38\u6d3e\u6d44\u6d5c\u6d66\u6d69\u6d6a\u6d78\u6daf\u6dd1\u6de1\u6df3\u6dfb\u6e07\u6e09\u6e0b\u6e13\u6e1a\u6e25\u6e26\u6e67\u6e90\u6e9d\u6ec5\u6ec9\u6ecb\u6ed1\u6edd\u6ede\u6f02\u6f06\u6f0f\u6f20\u6f2b\u6f2c\u6f31\u6f38\u6f54\u6f5c\u6f5f\u6f64\u6f6e\u6f84\u6faa\u6fc0\u6fc1\u6feb\u702c\u707d\u7089\u708a\u708e\u70ba\u70c8\u7126\u7169\u716e\u718a\u7199\u719f\u71ce\u71e6\u71ff\u7235\u723d\u723e\u7267\u7272\u72a0\u72c2\u72d9\u72e9\u72ec\u72ed\u731b\u731f\u732a\u732e\u7336\u733f\u7344\u7363\u7372\u7384\u7387\u7396\u73b2\u73e0\u73ed\u7409\u7422\u7433\u7434\u745a\u745b\u745e\u7460\u7473\u7476\u7483\u74b0\u751a\u752b\u7532\u7554\u755d\u7570\u758e\u75ab\u75be\u75c7\u75d8\u75e2\u75f4\u7652\u7656\u7687\u7690\u7693\u76c6\u76ca\u76db\u76df\u76e3\u76e4\u76f2\u76fe\u7709\u770b\u7738\u773a\u773c\u7761\u7763\u7766\u77ac\u77ad\u77b3\u77db\u77e2\u77ef\u7815\u7832\u785d\u786b\u7881\u7891\u78a7\u78a9\u78c1\u78ef\u7901\u790e\u7949\u7950\u7965\u7968\u7984\u7985\u798d\u798e\u79c0\u79d8\u79df\u79e6\u79e9\u79f0\u7a00\u7a14\u7a1a\u7a1c\u7a32\u7a3c\u7a3f\u7a40\u7a42\u7a4f\u7a63\u7a6b\u7a74\u7a83\u7a92\u7aae\u7aaf\u7adc\u7ae3\u7aef\u7b19\u7b1b\u7b2c\u7b39\u7b4b\u7b56\u7b87\u7bc0\u7bc4\u7be4\u7c3f\u7c8b\u7c97\u7c98\u7c9b\u7cd6\u7ce7\u7cfb\u7cfe\u7d00\u7d0b\u7d0d\u7d17\u7d18\u7d1a\u7d1b\u7d20\u7d21\u7d22\u7d2b\u7d2c\u7d2f\u7d33\u7d3a\u7d43\u7d50\u7d5e\u7d62\u7d71\u7d79\u7d99\u7d9c\u7dad\u7db1\u7db2\u7db8\u7dba\u7dbe\u7dca\u7dcb\u7de0\u7de9\u7def\u7e01\u7e04\u7e1b\u7e26\u7e2b\u7e2e\u7e41\u7e4a\u7e54\u7e55\u7e6d\u7e70\u7f70\u7f77\u7f85\u7f8a\u7fa9\u7fc1\u7fd4\u7fe0\u7ffb\u7ffc\u8000\u8010\u8017\u8036\u8056\u8061\u8074\u8087\u8096\u809d\u80a2\u80a5\u80aa\u80ba\u80c6\u80ce\u80de\u80e1\u80e4\u80f4\u8105\u8108\u811a\u8129\u8131\u8139\u8150\u8178\u819c\u81a8\u81e8\u81ed\u81f3\u81f4\u8208\u820c\u820e\u8217\u821c\u8236\u8247\u8266\u8276\u828b\u8299\u829d\u82b3\u82b9\u82bd\u82d1\u82d7\u8302\u8304\u8305\u8309\u830e\u831c\u8358\u8389\u839e\u83ca\u83cc\u83d6\u83eb\u83ef\u840c\u8429\u846c\u8475\u8494\u84bc\u84c4\u84c9\u84ee\u8526\u8549\u8557\u85a6\u85aa\u85ab\u85cd\u85e4\u85e9\u85fb\u862d\u864e\u8650\u865a\u865c\u865e\u8679\u868a\u8695\u86c7\u86cd\u86ee\u8776\u878d\u8846\u8857\u885b\u885d\u8861\u8870\u8877\u887f\u8888\u88c1\u88c2\u88d5\u88df\u88f8\u88fd\u8910\u8912\u895f\u8972\u8986\u8987\u8996\u89a7\u8a02\u8a0e\u8a17\u8a1f\u8a33\u8a34\u8a3a\u8a3c\u8a50\u8a54\u8a55\u8a60\u8a62\u8a69\u8a72\u8a73\u8a87\u8a89\u8a93\u8a95\u8a98\u8aa0\u8abc\u8ac4\u8acb\u8ad2\u8aed\u8aee\u8afe\u8b00\u8b01\u8b04\u8b19\u8b1d\u8b21\u8b39\u8b5c\u8b72\u8b77\u8c46\u8c5a\u8c6a\u8c9e\u8ca2\u8cab\u8cb4\u8cc0\u8cc3\u8cc4\u8cca\u8cd3\u8cdc\u8ce0\u8ce6\u8cfc\u8d66\u8d73\u8d74\u8da3\u8ddd\u8df3\u8df5\u8e0f\u8e8d\u8ecc\u8ef8\u8f03\u8f09\u8f14\u8f1d\u8f29\u8f44\u8fb0\u8fb1\u8fc5\u8fea\u8feb\u8fed\u900f\u9010\u9013\u901d\u902e\u9038\u9042\u9047\u904d\u9063\u9065\u906d\u906e\u9075\u9077\u907a\u907c\u907f\u9084\u9091\u90a3\u90a6\u90aa\u90b8\u90c1\u90ce\u90e1\u90ed\u90f7\u9149\u914c\u9154\u9162\u916a\u916c\u9175\u9177\u9178\u919c\u91b8\u91c7\u91c8\u91e3\u9234\u925b\u9262\u9283\u9291\u9298\u92ad\u92f3\u92fc\u9318\u9320\u9326\u932c\u932f\u935b\u938c\u9396\u93ae\u93e1\u9418\u9451\u9591\u95a3\u95a5\u95b2\u95d8\u963b\u963f\u9644\u965b\u9663\u9665\u966a\u9670\u9673\u9675\u9676\u9686\u968a\u968f\u9694\u969c\u96a0\u96a3\u96b7\u96bc\u96c4\u96c5\u96cc\u96db\u96e2\u96f0\u96f7\u9700\u970a\u971c\u971e\u9727\u9732\u9756\u97a0\u97fb\u97ff\u9805\u9808\u980c\u9811\u9812\u983b\u9855\u9867\u98af\u98e2\u98fc\u98fd\u98fe\u990a\u9913\u99a8\u99c4\u99c6\u99d2\u99ff\u9a0e\u9a12\u9a30\u9a5a\u9ac4\u9b3c\u9b41\u9b42\u9b45\u9b54\u9b8e\u9bae\u9bc9\u9bdb\u9be8\u9ce9\u9cf3\u9d3b\u9d6c\u9d8f\u9db4\u9df9\u9e7f\u9e97\u9e9f\u9ebb\u9ebf\u9ece\u9ed9\u9edb\u9f13";
        // Display names, index-aligned with kanjis.
        String[] names = new String[5];
        names[0] = "JLPT N5";
        names[1] = "JLPT N4";
        names[2] = "JLPT N3";
        names[3] = "JLPT N2";
        names[4] = "JLPT N1";
        // File names created under CommonValues.BASE_FILTERS; each ends in .kanji.xlsx so
        // checkKanjiLists picks it up on its next scan.
        String[] fnames = new String[5];
        fnames[0] = "jlpt_n5.kanji.xlsx";
        fnames[1] = "jlpt_n4.kanji.xlsx";
        fnames[2] = "jlpt_n3.kanji.xlsx";
        fnames[3] = "jlpt_n2.kanji.xlsx";
        fnames[4] = "jlpt_n1.kanji.xlsx";
        generateKanjiFilters(context, kanjis, names, fnames, replace);
    }

    /**
     * Two workbooks. Each kanji string holds several newline-separated lines, each starting with a
     * *CMT* header; the text goes to KanjiListMetadata.createXLSX unchanged, and any parsing of it
     * happens there.
     */
    public static void generateBasicKanjiBookFilters(Context context, boolean replace) {
        String[] kanjis = new String[2];
        kanjis[0] = "*CMT*Lesson 01*#*1*#*\u65e5\u6708\u6728\u5c71\u5ddd\u7530\u4eba\u53e3\u8eca\u9580\n*CMT*Lesson 02*#*11*#*\u706b\u6c34\u91d1\u571f\u5b50\u5973\u5b66\u751f\u5148\u79c1\n*CMT*Lesson 03*#*21*#*\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u5186\u5e74\n*CMT*Lesson 04*#*36*#*\u4e0a\u4e0b\u4e2d\u5927\u5c0f\u672c\u534a\u5206\u529b\u4f55\n*CMT*Lesson 05*#*46*#*\u660e\u4f11\u4f53\u597d\u7537\u6797\u68ee\u9593\u7551\u5ca9\n*CMT*Lesson 06*#*56*#*\u76ee\u8033\u624b\u8db3\u96e8\u7af9\u7c73\u8c9d\u77f3\u7cf8\n*CMT*Lesson 07*#*66*#*\u82b1\u8336\u8089\u6587\u5b57\u7269\u725b\u99ac\u9ce5\u9b5a\n*CMT*Lesson 08*#*76*#*\u65b0\u53e4\u9577\u77ed\u9ad8\u5b89\u4f4e\u6697\u591a\u5c11\n*CMT*Lesson 09*#*86*#*\u884c\u6765\u5e30\u98df\u98f2\u898b\u805e\u8aad\u66f8\u8a71\u8cb7\u6559\n*CMT*Lesson 10*#*98*#*\u671d\u663c\u591c\u6669\u5915\u65b9\u5348\u524d\u5f8c\u6bce\u9031\u66dc\n*CMT*Lesson 11*#*110*#*\u4f5c\u6cf3\u6cb9\u6d77\u9152\u5f85\u6821\u6642\u8a00\u8a08\u8a9e\u98ef\n*CMT*Lesson 12*#*122*#*\u5b85\u5ba2\u5ba4\u5bb6\u82f1\u85ac\u4f1a\u4eca\u96ea\u96f2\u96fb\u58f2\n*CMT*Lesson 13*#*134*#*\u5e83\u5e97\u5ea6\u75c5\u75b2\u75db\u5c4b\u56fd\u56de\u56f0\u958b\u9589\n*CMT*Lesson 14*#*146*#*\u8fd1\u9060\u901f\u9045\u9053\u9752\u6674\u9759\u5bfa\u6301\u8377\u6b4c\n*CMT*Lesson 15*#*158*#*\u53cb\u7236\u6bcd\u5144\u59c9\u5f1f\u59b9\u592b\u59bb\u5f7c\u4e3b\u5965\n*CMT*Lesson 16*#*170*#*\u5143\u6c17\u6709\u540d\u89aa\u5207\u4fbf\u5229\u5426\u82e5\u65e9\u5fd9\n*CMT*Lesson 17*#*182*#*\u51fa\u5165\u4e57\u964d\u7740\u6e21\u901a\u8d70\u6b69\u6b62\u52d5\u50cd\n*CMT*Lesson 18*#*194*#*\u53f3\u5de6\u6771\u897f\u5317\u5357\u5916\u5185\u90e8\u99c5\u793e\u9662\n*CMT*Lesson 19*#*206*#*\u5730\u9244\u5de5\u5834\u56f3\u9928\u516c\u5712\u4f4f\u6240\u756a\u53f7\n*CMT*Lesson 20*#*218*#*\u5e02\u753a\u6751\u533a\u90fd\u5e9c\u770c\u5cf6\u4eac\u69d8\n*CMT*Lesson 21*#*228*#*\u7df4\u7fd2\u52c9\u5f37\u7814\u7a76\u7559\u8cea\u554f\u984c\u7b54\u5bbf\n*CMT*Lesson 22*#*240*#*\u653f\u6cbb\u7d4c\u6e08\u6b74\u53f2\u80b2\u5316\u7406\u79d1\u6570\u533b";
        kanjis[1] = "*CMT*Lesson 23*#*252*#*\u6620\u753b\u5199\u771f\u97f3\u697d\u6599\u7d44\u601d\u8272\u767d\u9ed2\u8d64\n*CMT*Lesson 24*#*265*#*\u8d77\u5bdd\u904a\u7acb\u5ea7\u4f7f\u59cb\u51ac\u8cb8\u501f\u8fd4\u9001\n*CMT*Lesson 25*#*277*#*\u7d50\u5a5a\u96e2\u5e2d\u6b20\u4e88\u5b9a\u6d0b\u5f0f\u548c\u6d3b\n*CMT*Lesson 26*#*288*#*\u6625\u590f\u79cb\u51ac\u6691\u71b1\u5bd2\u51b7\u6696\u6e29\u6dbc\u5929\n*CMT*Lesson 27*#*300*#*\u4ed5\u4e8b\u8005\u904b\u8ee2\u9078\u8a18\u8b70\u54e1\u5546\u696d\u8fb2\n*CMT*Lesson 28*#*312*#*\u826f\u60aa\u70b9\u6b63\u9055\u540c\u9069\u5f53\u96e3\u6b21\u5f62\u5473\n*CMT*Lesson 29*#*324*#*\u8a66\u9a13\u9762\u63a5\u8aac\u679c\u5408\u683c\u53d7\u843d\u6b8b\u5ff5\n*CMT*Lesson 30*#*336*#*\u6307\u6298\u6255\u6295\u6253\u6df1\u6d17\u6d41\u6d88\u6c7a\n*CMT*Lesson 31*#*346*#*\u65c5\u7d04\u6848\u6e96\u5099\u76f8\u8ac7\u9023\u7d61\u6cca\u7279\u6025\n*CMT*Lesson 32*#*357*#*\u7dda\u767a\u5230\u4ea4\u6a5f\u95a2\u5c40\u4fe1\u8def\u6545\u6ce8\u610f\n*CMT*Lesson 33*#*370*#*\u62bc\u5f15\u5272\u55b6\u81ea\u7531\u53d6\u6c42\u9858\u77e5\n*CMT*Lesson 34*#*380*#*\u53f0\u7a93\u5177\u5668\u7528\u670d\u7d19\u8f9e\u96d1\u8a8c\n*CMT*Lesson 35*#*390*#*\u9280\u8cc7\u54c1\u500b\u4fa1\u7523\u671f\u3005\u5831\u544a\n*CMT*Lesson 36*#*400*#*\u5fc3\u611f\u60c5\u60b2\u6ce3\u7b11\u982d\u899a\u5fd8\u8003\n*CMT*Lesson 37*#*410*#*\u4f1d\u4ee3\u547c\u713c\u66f2\u8131\u5225\u96c6\u4e26\u559c\u9a5a\n*CMT*Lesson 38*#*421*#*\u7d30\u592a\u91cd\u8efd\u72ed\u5f31\u7720\u82e6\u7c21\u5358\n*CMT*Lesson 39*#*431*#*\u7a7a\u6e2f\u98db\u968e\u5efa\u8a2d\u5b8c\u6210\u8cbb\u653e\n*CMT*Lesson 40*#*441*#*\u4f4d\u7f6e\u6a2a\u5411\u539f\u5e73\u91ce\u98a8\u4e21\u6a4b\n*CMT*Lesson 41*#*451*#*\u8001\u65cf\u914d\u8853\u9000\u52b9\u6c11\u8a2a\u9854\u6b6f\n*CMT*Lesson 42*#*461*#*\u5352\u8ad6\u5b9f\u8abf\u5fc5\u8981\u985e\u5f97\u5931\u793c\n*CMT*Lesson 43*#*471*#*\u5897\u52a0\u6e1b\u5909\u79fb\u7d9a\u904e\u9032\u4ee5\u7f8e\n*CMT*Lesson 44*#*481*#*\u6bd4\u8f03\u53cd\u5bfe\u8cdb\u5171\u76f4\u8868\u73fe\u521d\n*CMT*Lesson 45*#*491*#*\u5168\u6700\u7121\u975e\u7b2c\u7684\u6027\u6cd5\u5236\u8ab2";
        // Display names, index-aligned with kanjis.
        String[] names = new String[2];
        names[0] = "Basic Kanji Book Vol.1";
        names[1] = "Basic Kanji Book Vol.2";
        // Output file names, index-aligned with kanjis and names.
        String[] fnames = new String[2];
        fnames[0] = "bkb_v1.kanji.xlsx";
        fnames[1] = "bkb_v2.kanji.xlsx";
        generateKanjiFilters(context, kanjis, names, fnames, replace);
    }

    /**
     * Two workbooks with header lines in the same *CMT* layout as the other generators; the
     * strings reach KanjiListMetadata.createXLSX as they are.
     */
    public static void generateMinnaNoNihongoFilters(Context context, boolean replace) {
        String[] kanjis = new String[2];
        kanjis[0] = "*CMT*Unit 01 (L.1-5)*#*1*#*\u65e5\u6708\u706b\u6c34\u6728\u91d1\u571f\u5c71\u5ddd\u7530\n*CMT*Unit 02 (L.1-5)*#*11*#*\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u5186\n*CMT*Unit 03 (L.1-5)*#*25*#*\u5b66\u751f\u5148\u4f1a\u793e\u54e1\u533b\u8005\u672c\u4e2d\u56fd\u4eba\n*CMT*Unit 04 (L.1-5)*#*37*#*\u4eca\u671d\u663c\u6669\u6642\u5206\u534a\u5348\u524d\u5f8c\u4f11\u6bce\u4f55\n*CMT*Unit 05 (L.1-5)*#*50*#*\u884c\u6765\u6821\u9031\u53bb\u5e74\u99c5\u96fb\u8eca\u81ea\u8ee2\u52d5\n*CMT*Unit 06 (L.6-10)*#*62*#*\u9ad8\u5b89\u5927\u5c0f\u65b0\u53e4\u9752\u767d\u8d64\u9ed2\n*CMT*Unit 07 (L.6-10)*#*72*#*\u4e0a\u4e0b\u7236\u6bcd\u5b50\u624b\u597d\u4e3b\u8089\u9b5a\u98df\u98f2\u7269\n*CMT*Unit 08 (L.6-10)*#*85*#*\u8fd1\u9593\u53f3\u5de6\u5916\u7537\u5973\u72ac\n*CMT*Unit 09 (L.6-10)*#*93*#*\u66f8\u805e\u8aad\u898b\u8a71\u8cb7\u8d77\u5e30\u53cb\u9054\n*CMT*Unit 10 (L.6-10)*#*103*#*\u8336\u9152\u5199\u771f\u7d19\u6620\u753b\u5e97\u82f1\u8a9e\n*CMT*Unit 11 (L.11-15)*#*113*#*\u9001\u5207\u8cb8\u501f\u65c5\u6559\u7fd2\u52c9\u5f37\u82b1\n*CMT*Unit 12 (L.11-15)*#*123*#*\u6b69\u5f85\u7acb\u6b62\u96e8\u5165\u51fa\u58f2\u4f7f\u4f5c\n*CMT*Unit 13 (L.16-20)*#*133*#*\u660e\u6697\u5e83\u591a\u5c11\u9577\u77ed\u60aa\u91cd\u8efd\u65e9\n*CMT*Unit 14 (L.16-20)*#*144*#*\u4fbf\u5229\u5143\u6c17\u89aa\u6709\u540d\u5730\u9244\u4ed5\u4e8b\n*CMT*Unit 15 (L.16-20)*#*155*#*\u6771\u897f\u5357\u5317\u4eac\u591c\u6599\u7406\u53e3\u76ee\u8db3\u66dc\n*CMT*Unit 16 (L.21)*#*167*#*\u964d\u601d\u5bdd\u7d42\u8a00\u77e5\u540c\u6f22\u5b57\u65b9\n*CMT*Unit 17 (L.22)*#*177*#*\u56f3\u9928\u9280\u753a\u4f4f\u5ea6\u670d\u7740\u97f3\u697d\u6301\n*CMT*Unit 18 (L.23)*#*188*#*\u6625\u590f\u79cb\u51ac\u9053\u5802\u5efa\u75c5\u9662\u4f53\u904b\u4e57\n*CMT*Unit 19 (L.24)*#*200*#*\u5bb6\u5185\u65cf\u5144\u5f1f\u5965\u59c9\u59b9\u6d77\u8a08\n*CMT*Unit 20 (L.25)*#*210*#*\u90e8\u5c4b\u5ba4\u7a93\u958b\u9589\u6b4c\u610f\u5473\u5929\u8003";
        kanjis[1] = "*CMT*Unit 24 (L.25)*#*361*379*516*510*447*241*460*306*467*348*425*#*\u8a66\u9a13\u554f\u984c\u7b54\u7528\u53f0\u59cb\u96c6\u7814\u7a76\n*CMT*Unit 25 (L.25)*#*375*292*236*237*440*406*325*283*230*#*\u98ef\u5834\u6b63\u4e16\u754c\u6025\u7279\u6d0b\u4e0d\n*CMT*Unit 26 (L.26)*#*354*364*359*466*378*323*290*331*506*388*505*#*\u7d75\u8b70\u8f9e\u67d4\u99d0\u5e3d\u6e6f\u6a2a\u9060\u6b32\u9045\n*CMT*Unit 27 (L.27)*#*435*402*421*387*438*518*468*413*512*277*488*420*268*#*\u666f\u8272\u58f0\u6240\u5177\u9ce5\u6614\u5922\u56de\u6cf3\u5ea7\u8d70\u5f79\n*CMT*Unit 28 (L.28)*#*386*418*302*362*303*221*475*231*344*267*508*502*352*#*\u5f62\u54c1\u6163\u8aac\u5c06\u529b\u71b1\u5fc3\u7720\u512a\u9078\u901a\u7d4c\n*CMT*Unit 29 (L.29)*#*312*497*336*462*471*263*414*285*273*383*400*#*\u55ab\u8fba\u795e\u59bb\u5fd8\u5074\u843d\u6d88\u6c5a\u5272\u5168\n*CMT*Unit 30 (L.30)*#*240*296*326*305*449*229*424*254*439*321*228*272*350*#*\u76bf\u9685\u673a\u5f15\u7bb1\u4e88\u5b9a\u51b7\u7f6e\u639b\u7247\u5fa9\u7d04\n*CMT*Unit 31 (L.31)*#*426*289*396*349*513*252*333*469*248*444*398*445*503*339*#*\u7a7a\u6e2f\u6587\u52d9\u5712\u98db\u6a5f\u666e\u5f0f\u53d7\u5352\u696d\u9023\u6b8b\n*CMT*Unit 32 (L.32)*#*514*434*453*222*227*380*436*343*405*355*401*280*452*493*#*\u98a8\u661f\u96ea\u5915\u725b\u4e73\u6700\u52dd\u8ca0\u7d9a\u76f4\u6cbb\u767b\u623b\n*CMT*Unit 33 (L.33)*#*256*404*397*487*409*234*369*308*258*315*243*#*\u4ed8\u89d2\u4ea4\u5e2d\u8377\u4ee5\u89e6\u5438\u4f1d\u6295\u66f2\n*CMT*Unit 34 (L.34)*#*293*477*417*225*441*407*351*370*490*322*450*#*\u5869\u756a\u53f7\u7518\u8f9b\u82e6\u7d30\u8e0a\u78e8\u63db\u8cea\n*CMT*Unit 35 (L.35)*#*517*327*412*356*281*515*341*464*320*319*#*\u5cf6\u6751\u8449\u7dd1\u6d3b\u5411\u73cd\u5909\u6368\u62fe\n*CMT*Unit 36 (L.36)*#*224*360*244*431*371*411*260*226*250*408*382*314*504*507*232*#*\u5de5\u8a18\u8033\u6b6f\u91ce\u83dc\u4f4e\u592a\u5f31\u82e5\u5225\u6253\u904e\u9055\u5fc5\n*CMT*Unit 37 (L.37)*#*233*419*358*334*310*393*282*318*368*#*\u7c73\u5bfa\u8239\u68b0\u547c\u983c\u6ce8\u62db\u8f38\n*CMT*Unit 38 (L.38)*#*329*422*251*332*242*482*455*392*433*390*479*235*#*\u679d\u5cb8\u5375\u6a4b\u518a\u88fd\u7121\u96e3\u6613\u6563\u80b2\u4ea1\n*CMT*Unit 39 (L.39)*#*454*304*257*366*511*340*372*264*245*457*501*#*\u9707\u72ed\u4ee3\u6065\u56f0\u6b7b\u914d\u5012\u4e26\u52e2\u9014\n*CMT*Unit 40 (L.40)*#*385*399*481*498*253*262*403*295*463*274*496*451*363*347*#*\u90fd\u5408\u8868\u8fd4\u6b21\u500b\u5371\u967a\u8981\u6c7a\u8fbc\u767a\u8abf\u521d\n*CMT*Unit 41 (L.41)*#*335*410*456*442*247*376*428*337*483*279*365*470*#*\u795d\u83d3\u821e\u7523\u679c\u9774\u5bbf\u7956\u888b\u6cd5\u53d6\u66ff\n*CMT*Unit 42 (L.42)*#*458*287*389*255*271*298*486*415*430*278*#*\u77f3\u6e08\u653f\u5316\u5f8b\u969b\u539a\u8584\u5305\u6cb8\n*CMT*Unit 43 (L.43)*#*448*328*437*429*342*286*311*313*294*499*#*\u7b26\u679a\u6691\u5bd2\u6696\u6dbc\u54b2\u6255\u5897\u8fce\n*CMT*Unit 44 (L.44)*#*394*395*465*261*239*316*495*374*276*446*#*\u982d\u9854\u9aea\u500d\u7531\u62bc\u75db\u9759\u6ce3\u7b11\n*CMT*Unit 45 (L.45)*#*367*474*476*500*472*443*265*357*353*#*\u8d08\u70b9\u7686\u901f\u5ff5\u899a\u50cd\u7df4\u7d61\n*CMT*Unit 46 (L.46)*#*416*266*269*284*291*373*324*288*#*\u85ac\u5104\u5f7c\u6d17\u6fef\u4e7e\u713c\u6e21\n*CMT*Unit 47 (L.47)*#*480*346*489*377*300*432*301*309*#*\u796d\u79d1\u5ead\u5831\u6027\u6b73\u6016\u5439\n*CMT*Unit 48 (L.48)*#*270*473*307*478*461*299*492*509*223*#*\u5f92\u606f\u5a18\u7559\u541b\u5fd9\u5c4a\u904a\u4e45\n*CMT*Unit 49 (L.49)*#*485*484*491*297*330*459*427*494*381*275*#*\u7070\u8cbf\u5b58\u968e\u69d8\u53ec\u5bc4\u75b2\u52e4\u6cca\n*CMT*Unit 50 (L.50)*#*423*391*238*345*384*338*317*249*259*246*#*\u5b85\u6bb5\u4e21\u79c1\u90ca\u653e\u62dd\u53c2\u4f3a\u7533";
        // Display names, index-aligned with kanjis.
        String[] names = new String[2];
        names[0] = "Minna No Nihongo Vol.1";
        names[1] = "Minna No Nihongo Vol.2";
        // Output file names, index-aligned with kanjis and names.
        String[] fnames = new String[2];
        fnames[0] = "mnn_v1.kanji.xlsx";
        fnames[1] = "mnn_v2.kanji.xlsx";
        generateKanjiFilters(context, kanjis, names, fnames, replace);
    }

    /**
     * Two workbooks, built the same way as the other generators and passed through the same
     * writer.
     */
    public static void generateGenkiFilters(Context context, boolean replace) {
        String[] kanjis = new String[2];
        kanjis[0] = "*CMT*Lesson 03*#*1*#*\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u5186\u6642\n*CMT*Lesson 04*#*16*#*\u65e5\u672c\u4eba\u6708\u706b\u6c34\u6728\u91d1\u571f\u66dc\u4e0a\u4e0b\u4e2d\u534a\n*CMT*Lesson 05*#*30*#*\u5c71\u5ddd\u5143\u6c17\u5929\u79c1\u4eca\u7530\u5973\u7537\u898b\u884c\u98df\u98f2\n*CMT*Lesson 06*#*44*#*\u6771\u897f\u5357\u5317\u53e3\u51fa\u53f3\u5de6\u5206\u5148\u751f\u5927\u5b66\u5916\u56fd\n*CMT*Lesson 07*#*59*#*\u4eac\u5b50\u5c0f\u4f1a\u793e\u7236\u6bcd\u9ad8\u6821\u6bce\u8a9e\u6587\u5e30\u5165\n*CMT*Lesson 08*#*73*#*\u54e1\u65b0\u805e\u4f5c\u4ed5\u4e8b\u96fb\u8eca\u4f11\u8a00\u8aad\u601d\u6b21\u4f55\n*CMT*Lesson 09*#*87*#*\u5348\u5f8c\u524d\u540d\u767d\u96e8\u66f8\u53cb\u9593\u5bb6\u8a71\u5c11\u53e4\u77e5\u6765\n*CMT*Lesson 10*#*102*#*\u4f4f\u6b63\u5e74\u58f2\u8cb7\u753a\u9577\u9053\u96ea\u7acb\u81ea\u591c\u671d\u6301\n*CMT*Lesson 11*#*116*#*\u624b\u7d19\u597d\u8fd1\u660e\u75c5\u9662\u6620\u753b\u6b4c\u5e02\u6240\u52c9\u5f37\u6709\u65c5\n*CMT*Lesson 12*#*132*#*\u6614\u3005\u795e\u65e9\u8d77\u725b\u4f7f\u50cd\u9023\u5225\u5ea6\u8d64\u9752\u8272";
        kanjis[1] = "*CMT*Lesson 13*#*146*#*\u7269\u9ce5\u6599\u7406\u7279\u5b89\u98ef\u8089\u60aa\u4f53\u7a7a\u6e2f\u7740\u540c\u6d77\u663c\n*CMT*Lesson 14*#*162*#*\u5f7c\u4ee3\u7559\u65cf\u89aa\u5207\u82f1\u5e97\u53bb\u6025\u4e57\u5f53\u97f3\u697d\u533b\u8005\n*CMT*Lesson 15*#*178*#*\u6b7b\u610f\u5473\u6ce8\u590f\u9b5a\u5bfa\u5e83\u8ee2\u501f\u8d70\u5efa\u5730\u5834\u8db3\u901a\n*CMT*Lesson 16*#*194*#*\u4f9b\u4e16\u754c\u5168\u90e8\u59cb\u9031\u4ee5\u8003\u958b\u5c4b\u65b9\u904b\u52d5\u6559\u5ba4\n*CMT*Lesson 17*#*210*#*\u6b73\u7fd2\u4e3b\u7d50\u5a5a\u96c6\u767a\u8868\u54c1\u5b57\u6d3b\u5199\u771f\u6b69\u91ce\n*CMT*Lesson 18*#*225*#*\u76ee\u7684\u529b\u6d0b\u670d\u5802\u6388\u696d\u8a66\u9a13\u8cb8\u56f3\u9928\u7d42\u5bbf\u984c\n*CMT*Lesson 19*#*241*#*\u6625\u79cb\u51ac\u82b1\u69d8\u4e0d\u59c9\u5144\u6f22\u5352\u5de5\u7814\u7a76\u8cea\u554f\u591a\n*CMT*Lesson 20*#*257*#*\u76bf\u58f0\u8336\u6b62\u679a\u4e21\u7121\u6255\u5fc3\u7b11\u7d76\u5bfe\u75db\u6700\u7d9a\n*CMT*Lesson 21*#*272*#*\u4fe1\u7d4c\u53f0\u98a8\u72ac\u91cd\u521d\u82e5\u9001\u5e78\u8a08\u9045\u914d\u5f1f\u59b9\n*CMT*Lesson 22*#*287*#*\u8a18\u9280\u56de\u5915\u9ed2\u7528\u5b88\u672b\u5f85\u6b8b\u756a\u99c5\u8aac\u6848\u5185\u5fd8\n*CMT*Lesson 23*#*303*#*\u9854\u60c5\u6012\u5909\u76f8\u6a2a\u6bd4\u5316\u9055\u60b2\u8abf\u67fb\u679c\u611f\u7b54";
        // Display names, index-aligned with kanjis.
        String[] names = new String[2];
        names[0] = "Genki Vol.1";
        names[1] = "Genki Vol.2";
        // Output file names, index-aligned with kanjis and names.
        String[] fnames = new String[2];
        fnames[0] = "gnk_v1.kanji.xlsx";
        fnames[1] = "gnk_v2.kanji.xlsx";
        generateKanjiFilters(context, kanjis, names, fnames, replace);
    }

    /**
     * Writes workbook i from kanjis[i] and names[i] to CommonValues.BASE_FILTERS + fnames[i] on a
     * new thread, so the caller returns at once. SystemSettings.unpacking is true from just before
     * the thread starts until its loop ends. With replace false and an existing file, the thread
     * posts a dialog to the main looper and sleeps in 100 ms steps until a listener clears wait.
     * The file is then written only if answer became true. A file that does not exist yet is
     * written without asking.
     */
    public static void generateKanjiFilters(final Context context, final String[] kanjis, final String[] names, final String[] fnames, final boolean replace) {
        // One builder serves every iteration; each prompt sets a new message and show builds and
        // displays a fresh dialog from it.
        final AlertDialog.Builder ab = new AlertDialog.Builder(context);
        // Clears flags left over from an earlier call before any listener or the new thread can
        // read them.
        wait = false;
        answer = false;
        // The button labelled R.string.yes is registered as the negative button. Pressing it sets
        // answer true, which allows the overwrite, and clears wait to release the waiting thread.
        ab.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answer = true;
                wait = false;
            }
        });
        // Labelled R.string.no: declines the overwrite and releases the waiting thread.
        ab.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answer = false;
                wait = false;
            }
        });
        // Cancelling the dialog counts as a refusal and also clears wait, so the thread does not
        // stay blocked after a dismissal.
        ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                answer = false;
                wait = false;
            }
        });
        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                // Files are handled one at a time, so at most one prompt is open at once and each
                // answer belongs to the file being checked.
                for (int i = 0; i < fnames.length; i++) {
                    final String fname = fnames[i];
                    // wait is raised before the file check, so it is already true before any
                    // dialog can clear it. When the file is absent nothing polls it, and the next
                    // iteration raises it again anyway.
                    if (!replace) {
                        wait = true;
                    }
                    // Built by plain concatenation, so CommonValues.BASE_FILTERS has to end with a
                    // path separator for the file to land inside the folder.
                    File f = new File(CommonValues.BASE_FILTERS + fname);
                    // Prompts only when the file exists and replace is false. The dialog must be
                    // shown on the main thread, hence the post through a Handler on the main
                    // looper while this worker thread waits.
                    if (f.exists() && !replace) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Message is the file name followed by the R.string.already_exists
                                // text.
                                ab.setMessage(fname + context.getResources().getString(R.string.already_exists));
                                ab.show();
                            }
                        });
                        // Block until the user answers the overwrite dialog
                        while (wait) {
                            // An interrupt is only logged; the loop keeps polling until a listener
                            // clears wait.
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Log.e(TAG, Log.getStackTraceString(e));
                            }
                        }
                    }
                    // Example: file absent, so it is written whatever answer holds; file present
                    // and Yes pressed, so answer is true and it is written; file present and No or
                    // cancel, so it is skipped. answer is cleared at once, so the next file needs
                    // its own confirmation.
                    if (!f.exists() || answer) {
                        answer = false;
                        KanjiListMetadata.createXLSX(context, kanjis[i], names[i], CommonValues.BASE_FILTERS + fnames[i]);
                    }
                }
                // Cleared after the last file, including when every file was skipped.
                SystemSettings.unpacking = false;
            }
        });
        // Set before start, so it is already true when the caller returns and stays true until the
        // thread finishes.
        SystemSettings.unpacking = true;
        trd.start();
    }

    /**
     * Rescans word lists, then kanji lists, then handles the revision file. On the first call
     * revMetadata is created from CommonValues.REVISIONLIST. Later, an existing revision file is
     * reloaded and correctRevisionQuantity then runs on the reloaded data. A missing file is
     * recreated from the in-memory state with saveToXLSX.
     */
    public void checkFiles(Context context) {
        checkLists(context);
        checkKanjiLists(context);
        if (revMetadata == null) {
            revMetadata = new RevisionMetadata(context, CommonValues.REVISIONLIST);
        } else {
            if (new File(revMetadata.getPath()).isFile()) {
                revMetadata.updateFromXLSX(context);
                revMetadata.correctRevisionQuantity(context);
            } else {
                revMetadata.saveToXLSX(context);
            }
        }
    }

    /**
     * Adds metadata for the workbook at path. A non-null lname overrides the name; with lname null
     * the workbook must yield a name, otherwise null is returned and nothing is added. Because
     * lists is a TreeSet, an object that compares equal to one already present is not inserted,
     * yet the new object is still returned to the caller.
     */
    public ListMetadata addListMetadata(Context context, String path, String lname) {
        ListMetadata lmd = new ListMetadata(context, path);
        if (lname != null) {
            lmd.setName(lname);
        } else if (lmd.getName(context) == null) {
            return null;
        }
        this.lists.add(lmd);
        return lmd;
    }

    /**
     * Reloads every list, with no early exit. Returns true only if at least one list whose
     * updateFromXLSX returned true is active; changes confined to inactive lists give false.
     */
    public boolean updateListsFromXLSX(Context context) {
        boolean activeListUpdated = false;
        for (ListMetadata lm: getLists()) {
            if (lm.updateFromXLSX(context)) {
                if (lm.isActive()) {
                    activeListUpdated = true;
                }
            }
        }
        return activeListUpdated;
    }

    /**
     * Saves each dirty workbook. Saved word lists and a saved revision file have their paths
     * collected and passed to one UploadFileTask. Saved kanji lists are not uploaded but set
     * needsUpdate instead. Returns true when an upload was started or needsUpdate is set. Example:
     * only one kanji list dirty, so it is saved, needsUpdate becomes true, no upload starts, and
     * the method returns true.
     */
    public boolean saveChanges(Context context) {
        List<String> lst = new ArrayList<>();
        for (Metadata lm : lists) {
            if (lm.needsUpdate()) {
                Log.e(TAG, "Updating " + lm.getFileName());
                lm.saveToXLSX(context);
                lst.add(lm.getPath());
            }
        }
        for (Metadata lm : kanjiLists) {
            if (lm.needsUpdate()) {
                lm.saveToXLSX(context);
                setNeedsUpdate(true);
            }
        }
        // revMetadata must be non-null here; both constructors create it through checkFiles.
        if (revMetadata.needsUpdate()) {
            revMetadata.saveToXLSX(context);
            lst.add(revMetadata.getPath());
        }
        if (lst.size() > 0) {
            // One task carries every collected path, so a single upload covers all changed
            // workbooks from this call.
            UploadFileTask sft = new UploadFileTask(context, null, null, "Uploading changed lists...");
            sft.execute(lst);
        } else if (!needsUpdate) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilt from the current settings on each call, so it follows any change to curListFileName.
     */
    public String getCurListPath() {
        return CommonValues.BASE_LISTS + SFiles.getSettings().curListFileName;
    }

    /**
     * Same as getCurListPath, for the kanji filter folder and curKanjiFilterFileName.
     */
    public String getCurKjListPath() {
        return CommonValues.BASE_FILTERS + SFiles.getSettings().curKanjiFilterFileName;
    }

    /**
     * Built from recipientListFileName in the settings, under the word-list folder.
     */
    public String getRecepientListPath() {
        return CommonValues.BASE_LISTS + SFiles.getSettings().recipientListFileName;
    }

    /**
     * Null when the settings name a file that has no metadata in lists.
     */
    public ListMetadata getCurListMetadata() {
        return getList(getCurListPath());
    }

    /**
     * Null when the configured filter file has no metadata in kanjiLists.
     */
    public KanjiListMetadata getCurKjListMetadata() {
        return getKanjiList(getCurKjListPath());
    }

    public ListMetadata getRecepientListMetadata() {
        return getList(getRecepientListPath());
    }

    /**
     * Returns the field itself, so changes made through the returned set change this index.
     */
    public Set<ListMetadata> getLists() {
        return lists;
    }

    public Set<KanjiListMetadata> getKanjiLists() {
        return kanjiLists;
    }

    /**
     * Builds a probe ListMetadata from the path and takes the inclusive subSet between that probe
     * and an identical one. That holds exactly the elements the set's ordering treats as equal to
     * the probe, which in a TreeSet is at most one. Returns that element, or null when there is
     * none.
     */
    public ListMetadata getList(String path) {
        Set<ListMetadata> set = lists.subSet(new ListMetadata(path, true), true, new ListMetadata(path, true), true);
        return set.size() > 0 ? set.toArray(new ListMetadata[set.size()])[0] : null;
    }

    /**
     * Same probe-and-subSet lookup as getList, over kanjiLists.
     */
    public KanjiListMetadata getKanjiList(String path) {
        Set<KanjiListMetadata> set = kanjiLists.subSet(new KanjiListMetadata(path, true), true, new KanjiListMetadata(path, true), true);
        return set.size() > 0 ? set.toArray(new KanjiListMetadata[set.size()])[0] : null;
    }

    /**
     * Applies the flag to every list, then persists through SFiles.saveListsMetadata the metadata
     * object that SFiles.getListsMetaData returns, rather than passing this instance directly.
     */
    public void activateLists(Context context, boolean active) {
        for (ListMetadata metadata: getLists()) {
            metadata.setActive(context, active, false);
        }
        SFiles.saveListsMetadata(context, SFiles.getListsMetaData(context));
    }

    /**
     * Collects matching entries from every list, or only from active ones when checkActive is
     * true, into a TreeSet, so entries that compare equal across lists appear once.
     */
    public Set<ListEntry> getEntriesByKanji(char kanji, boolean checkActive) {
        Set<ListEntry> set = new TreeSet<>();
        for (ListMetadata lmd : lists) {
            if (!checkActive || lmd.isActive()) {
                set.addAll(lmd.getEntriesByKanji(kanji));
            }
        }
        return set;
    }

    public RevisionMetadata getRevisionMetadata() {
        return revMetadata;
    }

    /**
     * Delegates to revMetadata, which checkFiles creates during construction.
     */
    public ArrayList<RevisionEntry> getCurrentRevisionEntries(Context context) {
        return revMetadata.getCurrentRevisionEntries(context);
    }

    /**
     * Delegates to revMetadata; requires checkFiles to have created it, as both constructors do.
     */
    public int countRevisionItems(Context context) {
        return revMetadata.countRevisionItems(context);
    }

    /**
     * Lets callers set the flag that makes saveChanges report true when nothing was uploaded.
     */
    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    /**
     * Empty type; its single shared instance comes from getLock.
     */
    static class Lock implements Serializable {}

    /**
     * Raised by the generator thread before it checks a file and cleared by any of the three
     * dialog listeners; volatile so the sleeping loop sees the main thread's write. Static, so
     * every generateKanjiFilters call uses the same flag.
     */
    private static volatile boolean wait = false;
}
