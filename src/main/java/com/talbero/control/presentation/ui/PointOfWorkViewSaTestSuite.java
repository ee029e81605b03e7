/*
 * Builds fixed sample view models and serializes them with one Gson instance, either logging the
 * JSON or, in createTestJsonFile, writing an array of sixteen point-of-work models to a file. Gson
 * sends JobStatusViewModel and WorkInstructionViewModel through CompressibleModelTypeAdapter.
 * Every other type is written by reflection, with one leading underscore dropped from each field
 * name. The sample data never changes apart from the gkey and name that createPointOfWork(int)
 * derives from its argument. The tests assert only non-null results or a list size, and never
 * check the JSON itself.
 */
package com.talbero.control.presentation.ui;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.internal.ImmutableList;
import com.talbero.control.presentation.ui.view.JobStatusViewModel;
import com.talbero.control.presentation.ui.view.PointOfWorkViewModel;
import com.talbero.control.presentation.ui.view.ProductivityViewModel;
import com.talbero.control.presentation.ui.view.WorkInstructionViewModel;
import com.talbero.control.presentation.ui.view.WorkQueueViewModel;
import com.talbero.framework.presentation.ui.json.CompressibleModelTypeAdapter;
import com.talbero.framework.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;

public class PointOfWorkViewSaTestSuite {

  /**
   * Nothing is shared between tests; each one builds its own models from the static factories
   * below.
   */
  @Before
  public void setUp() {
  }

  @Test
  public void testPrintSerializedJSONForOnePointOfWorkView() {
    PointOfWorkViewModel pow = createPointOfWork();
    Assert.assertNotNull(pow);
    LogUtils.forceLogAtInfo(LOGGER, _gson.toJson(pow));
  }

  @Test
  public void testPrintSerializedJSONForCompressedListOfWorkInstructionViews() {
    // Two identical instructions show how each list element is written through the adapter
    // registered for WorkInstructionViewModel.
    List<WorkInstructionViewModel> l = new ArrayList<>();
    l.add(createWorkInstruction());
    l.add(createWorkInstruction());
    Assert.assertEquals(2, l.size());
    LogUtils.forceLogAtInfo(LOGGER, _gson.toJson(l));
  }

  @Test
  public void testPrintSerializedJSONForOneCompressedWorkInstructionView() {
    WorkInstructionViewModel wi = createWorkInstruction();
    Assert.assertNotNull(wi);
    LogUtils.forceLogAtInfo(LOGGER, _gson.toJson(wi));
  }

  @Test
  public void createTestJsonFile() {
    // The path is relative to the JVM working directory, so dart/test must already exist there.
    // Otherwise FileOutputStream throws FileNotFoundException, which is an IOException and is only
    // logged, so the test still passes.
    String fn = "dart/test/pow.json";
    try (PrintWriter writer = new PrintWriter(new FileOutputStream(new File(fn)))) {
      ArrayList<PointOfWorkViewModel> pows = new ArrayList<>();
      // Gkeys 1 to 16 give the names QC001 through QC016 through the %03d format in
      // createPointOfWork.
      for (int i = 1; i <= 16; i++) {
        PointOfWorkViewModel pow = createPointOfWork(i);
        Assert.assertNotNull(pow);
        pows.add(pow);
      }
      writer.println(_gson.toJson(pows));
      writer.flush();
      writer.close();
    } catch (IOException e) {
      LOGGER.error(String.format("Could not write to file '%s': %s", fn, e.getMessage()));
    }

  }

  private static PointOfWorkViewModel createPointOfWork() {
    return createPointOfWork(0);

  }

  /**
   * Every point of work gets the same two work queues (gkeys 90 and 94), two identical QC job
   * statuses, a fixed productivity and an empty ASC move list; only inGkey varies. Example: inGkey
   * 7 gives gkey 7 and name QC007, and the no-argument overload gives QC000.
   */
  private static PointOfWorkViewModel createPointOfWork(int inGkey) {
    List<JobStatusViewModel> jobStatuseViewModels = new ArrayList<>();
    jobStatuseViewModels.add(createJobStatus());
    jobStatuseViewModels.add(createJobStatus());
    return new PointOfWorkViewModel(inGkey,
                                                        String.format("QC%03d", inGkey),
                                                        32,
                                                        44,
                                                        38,
                                                        new WorkQueueViewModel(90L,
                                                                               "APLC-load-17B",
                                                                               "LOAD",
                                                                               12,
                                                                               false,
                                                                               0L,
                                                                               true,
                                                                               "The Minnow"),
                                                        new WorkQueueViewModel(94L,
                                                                               "APLC-load-17A",
                                                                               "LOAD",
                                                                               70,
                                                                               false,
                                                                               0L,
                                                                               false,
                                                                               "The Minnow"),
                                                        jobStatuseViewModels,
                                                        new ProductivityViewModel(32,
                                                                                  24,
                                                                                  16,
                                                                                  44),
                                                        ImmutableList.of());
  }

  /**
   * Fixed instruction whose timestamp string carries a -0800 offset; the list test and the single
   * test both serialize this same data.
   */
  private static WorkInstructionViewModel createWorkInstruction() {
    return new WorkInstructionViewModel(4712,
                                                               "YMLU2758293",
                                                               "APLC-disch-61B",
                                                               990,
                                                               70,
                                                               "DSCH",
                                                               "PLANNED",
                                                               false,
                                                               false,
                                                               "AGV512",
                                                               "2016-01-25T13:44:15-0800",
                                                               0);
  }

  private static JobStatusViewModel createJobStatus() {
    return new JobStatusViewModel(0L, "QC", "Recent Events", 0, true);
  }

  protected final static Logger LOGGER = Logger.getLogger(PointOfWorkViewSaTestSuite.class);

  /**
   * Gson registration matches the exact class, so only JobStatusViewModel and
   * WorkInstructionViewModel values use the compressible adapter. PointOfWorkViewModel,
   * WorkQueueViewModel and ProductivityViewModel are written by reflection, where the naming
   * strategy below applies.
   */
  private final Gson _gson = new GsonBuilder().registerTypeAdapter(JobStatusViewModel.class,
                                                                   new CompressibleModelTypeAdapter()).registerTypeAdapter(
      WorkInstructionViewModel.class,
      new CompressibleModelTypeAdapter()).setFieldNamingStrategy(new FieldNamingStrategy() {
    // One Matcher is compiled once per Gson instance and reset for each field name. The optional
    // leading underscore sits outside the capture group.
    private final Matcher _underscoreFieldMatcher = Pattern.compile("^_?(.*)$")
                                                           .matcher("");

    @Override
    public String translateName(final Field inField) {
      // Example: _gkey becomes gkey and _name becomes name, while a name with no leading
      // underscore is returned unchanged. Only one underscore is removed, so __x becomes _x.
      return _underscoreFieldMatcher.reset(inField.getName())
                                    .replaceFirst("$1");
    }
  }).create();

}
