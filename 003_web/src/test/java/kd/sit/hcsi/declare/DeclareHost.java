/*
 * Gathers what the declaration tests share: reseeding the declaration seed, running host scripts,
 * loading stored rows, finding open pages and shown rows, and acting on a page by hand between
 * runs. click and poll call a control's listeners directly and return what the runtime printed, so
 * a test can act on a page a previous run left open. The constants are seeded ids written as B
 * plus the seed's short number, and QUEUE names the queue that messages() reads.
 */
package kd.sit.hcsi.declare;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.host.Host;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.SeedLoader;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

/** The declaration seed (declaration/seed-d.json) and the user's moves through the host for the declaration tests. */
final class DeclareHost {

    static final String SEED = "003_web/src/test/resources/declaration/seed-d.json";
    /**
     * Offset added to every seeded id; each constant below is B plus the seed's own number.
     */
    static final long B = 1910000000000000L;
    static final long PERIOD_NOV = B + 301;
    static final long PERIOD_OCT = B + 302;
    static final long PAYER_BJ = B + 101;
    static final long PAYER_TJ = B + 102;
    static final long PAYER_HB = B + 103;
    static final long RULE = B + 201;
    static final long RULE_INSUR = B + 221;
    static final long RECORD = B + 1001;
    static final long RECORD_LOCKED = B + 1002;
    static final String QUEUE = "kd.sit.sitcs.sitcs_batchdcl_queue";

    /**
     * Only static helpers; the class is never instantiated.
     */
    private DeclareHost() {
    }

    /** Seeded rows as seeded, generated records gone, no lock left. */
    static void reseed() throws Exception {
        Host.run(seedPath(), new ArrayList<String>());
        SeedLoader.load(new String(Files.readAllBytes(Paths.get(seedPath())), StandardCharsets.UTF_8));
        // Removes every declaration record except the two seeded ones, so records generated by an
        // earlier test cannot be found by the next one.
        new HRBaseServiceHelper("hcsi_dclrecord").deleteByFilter(
                new QFilter("id", "not in", Arrays.asList(RECORD, RECORD_LOCKED)).toArray());
        MutexServiceHelper.clearAll();
    }

    static String seedPath() {
        // Both candidates name the same file; the "../" form resolves when the working directory
        // is 003_web.
        return Files.exists(Paths.get(SEED)) ? SEED : "../" + SEED;
    }

    static String run(String... lines) {
        return Host.run(seedPath(), Arrays.asList(lines));
    }

    static DynamicObject load(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    static DynamicObject[] query(String entity, QFilter filter) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(filter.toArray());
    }

    static FormView open(String formId) {
        for (FormView v : FormRuntime.openViews()) {
            // Pages with that form id are searched first, then lists showing it as their bill
            // form; closed views never match.
            if (!v.isClosed() && !(v instanceof AbstractListView) && formId.equals(v.getFormId())) {
                return v;
            }
        }
        for (FormView v : FormRuntime.openViews()) {
            if (!v.isClosed() && v instanceof AbstractListView && formId.equals(((AbstractListView) v).getBillFormId())) {
                return v;
            }
        }
        // Fails the test instead of returning null, so callers need no null check.
        throw new AssertionError(formId + " is not open");
    }

    static Map<String, String> shownRow(AbstractListView list, long id) {
        for (Map<String, String> row : list.getShownRows()) {
            if (String.valueOf(id).equals(row.get("id"))) {
                return row;
            }
        }
        throw new AssertionError(id + " not listed");
    }

    /** The user clicks a control of an open page (between script runs). */
    static String click(FormView view, String key) {
        Control control = view.getControl(key);
        // The listeners are copied first, so one that adds or removes listeners while handling the
        // click cannot break the loop.
        for (ClickListener l : new ArrayList<ClickListener>(control.getClickListeners())) {
            l.click(new EventObject(control));
        }
        // Returns the lines the runtime printed while the listeners ran, joined by newlines.
        return String.join("\n", FormRuntime.drain());
    }

    /** One poll of the page's progress bar (what the user sees while the bar runs). */
    static String poll(FormView view, String barKey) {
        ProgressBar bar = (ProgressBar) view.getControl(barKey);
        ProgressEvent event = new ProgressEvent(bar);
        // Copied for the same reason as in click; every listener receives the same event for this
        // one poll.
        for (ProgresssListener l : new ArrayList<ProgresssListener>(bar.getProgressListeners())) {
            l.onProgress(event);
        }
        return String.join("\n", FormRuntime.drain());
    }

    static List<Object> messages() {
        return kd.bos.mq.MQFactory.getMessages(QUEUE);
    }
}
