/*
 * Tests an in-memory sort block that takes several buckets of lists and merges them into one
 * sorted list. A feeder stage sends each test list as its own bucket, with the last one marked as
 * end of input. The rig runs the block with four threads. The tests read the merged result and the
 * sub-contracts registered for the merge rounds.
 */
package uk.ac.ox.well.t2d.async.sort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.processors.BucketBase;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class InMemorySortBlockTest {
    @Test
    public void sortsSeveralListsIntoOneStably() throws Exception {
        final SmartCharArrayComparator sac = new SmartCharArrayComparator();
        final List<List> lists = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < 5; i++) {
            List l = new ArrayList();
            for (int j = 0; j < 40; j++) {
                // Keys repeat across lists. For example, i = 0, j = 0 gives k0 with index 0, and i
                // = 1, j = 33 gives (37 + 363) % 50 = 0, which is k0 again with index 73; that one
                // must come second.
                String row = "k" + ((i * 37 + j * 11) % 50);
                expected.add(row + "#" + index);
                l.add(sac.newSmartArray(row, index++));
            }
            lists.add(l);
        }
        List results = sort(lists).getResults();

        assertEquals(1, results.size());
        List<String> got = new ArrayList<>();
        for (Object o : (List) results.get(0)) {
            // Decodes each merged element back into its text and the index it was built with.
            got.add(sac.getSmartArrayData((char[]) o) + "#" + sac.getSmartArrayIndex((char[]) o));
        }
        // equal rows keep their input order: sort by row, then by index
        Collections.sort(expected, (a, b) -> {
            int c = a.substring(0, a.indexOf('#')).compareTo(b.substring(0, b.indexOf('#')));
            return 0 != c ? c : Integer.compare(Integer.parseInt(a.substring(a.indexOf('#') + 1)),
                    Integer.parseInt(b.substring(b.indexOf('#') + 1)));
        });
        assertEquals(expected, got);
    }

    @Test
    public void registersEachMergeRoundUnderTheContract() throws Exception {
        final SmartCharArrayComparator sac = new SmartCharArrayComparator();
        final List<List> lists = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            lists.add(new ArrayList(Collections.singletonList(sac.newSmartArray("k" + i, i))));
        }
        PrimaryContract pc = sort(lists);

        int rounds = 0;
        for (Contract c : pc.getSubContracts()) {
            assertNotSame(pc, c);
            rounds += c instanceof InMemoryListMergeLooper.LooperContract ? 1 : 0;
        }
        // Two rounds fit merging in pairs: four lists to two, then two to one.
        assertEquals(2, rounds);
    }

    private static PrimaryContract sort(final List<List> lists) throws Exception {
        // Ignores the bucket it receives and sends each list as its own bucket instead, so the
        // sort block sees several inputs.
        BasicProcessor feeder = new BasicProcessor() {
            @Override
            public void consume(Contract c, Bucket b, boolean endOfInput) {
                for (int i = 0; i < lists.size(); i++) {
                    getProcessor().consume(c, new BucketBase(lists.get(i)), i == lists.size() - 1);
                }
            }
        };
        SeriesBlock sb = new SeriesBlock();
        sb.addProcessor(feeder);
        sb.addProcessor(new InMemorySortBlock());
        ExecutionRig rig = new ExecutionRig(sb);
        Map<String, Object> props = new HashMap<>();
        props.put("execution.thread_count", "4");
        rig.initialize(props);
        // The returned contract carries both the results and the sub-contracts of the merge
        // rounds.
        return rig.execute();
    }
}
