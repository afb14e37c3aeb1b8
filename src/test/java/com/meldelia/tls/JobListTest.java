package com.meldelia.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the truck's jobs from the server into the list. */
@RunWith(RobolectricTestRunner.class)
public class JobListTest {

    @Before
    public void setUp() throws Exception {
        AppFixture.logIn("jens");
    }

    @Test
    public void listShowsTheTrucksJobs() throws Exception {
        JobListActivity list = AppFixture.openJobList();
        assertEquals(7, JobListFragment.adapter.getCount());
        JobDetailActivity detail = AppFixture.openJob(list, 1003);
        assertTrue(AppFixture.detailFragment(detail) != null);
    }
}
