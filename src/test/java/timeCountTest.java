/*
 * Runs the timeCount job end to end: it writes a session log for four machines plus lines the job
 * must drop, runs the job in a separate JVM, and compares its part-r-00000 output with the exact
 * expected report. Only machines counting at least 300 days appear in that report.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class timeCountTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final long START = 1700028800L;  // 15/11/2023 06:13:20 UTC
    private static final long DAY = 86400L;

    @Test
    public void jobWritesOneLinePerMachineOfAtLeast300Days() throws Exception {
        StringBuilder log = new StringBuilder();
        // Locale.ROOT keeps the decimal separator a dot, whatever the default locale is.
        for (int i = 0; i < 300; i++) {
            // daily sessions of two hours, in scientific notation
            log.append(String.format(Locale.ROOT, "a maquina01 1 %.8e %.8e%n",
                    (double) (START + i * DAY), (double) (START + i * DAY + 7200)));
            // daily sessions of half an hour
            log.append(String.format("c maquina03 1 %d.000 %d.000%n", START + i * DAY, START + i * DAY + 1800));
        }
        // Each session lasts 138240 s, which is 38.4 hours, so 150 sessions give the 5760 total
        // hours and the 38 average hours expected below.
        for (int i = 0; i < 150; i++) {
            // sessions of 1.6 days, each counted as 2 days
            log.append(String.format("b maquina02 1 %d.000 %d.000%n", START + i * 2 * DAY, START + i * 2 * DAY + 138240));
        }
        // 299 days leave this machine one short of 300, so it has no line in the expected output.
        for (int i = 0; i < 299; i++) {
            log.append(String.format("d maquina04 1 %d.000 %d.000%n", START + i * DAY, START + i * DAY + 7200));
        }
        // lines that the mapper drops: flag 0, a 13-character time, four fields, an empty line
        log.append("c maquina03 0 1600000000.000 1600001800.000\n")
                .append("c maquina03 1 160000000.000 1600001800.000\n")
                .append("c maquina03 1 1600000000.000\n")
                .append("\n");
        File in = tmp.newFile("log.txt");
        Files.write(in.toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
        // The output directory is not created here, so the job creates it and writes part-r-00000
        // inside it.
        File out = new File(tmp.getRoot(), "out");

        // The child JVM uses the test classpath, and user.timezone=UTC makes the formatted first
        // and last times match the UTC values below.
        Process p = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.timezone=UTC", "-cp", System.getProperty("java.class.path"),
                "timeCount", in.getPath(), out.getPath()).inheritIO().start();
        assertTrue("job did not finish", p.waitFor(5, TimeUnit.MINUTES));
        assertEquals(0, p.exitValue());

        // Each last-execution time is the end of that machine's final session, for example the
        // last start plus 7200 s for maquina01.
        String expected = "maquina01_1\tINICIO _________________________________________________________________________________________________________________________________________________ \n\n"
                + "maquina01_1\tQtd de Maq. Ligada.: 00300 Qtd.Func.H.Distintas.: 00300 Qtd. Dias.: 00300,"
                + " Temp.Total.: 00600, Med.Horas.: 00002, Prim.Exce.: 15/11/2023 06:13:20,"
                + " Ulima.Exec.: 09/09/2024 08:13:20, Intervalo.: 1\n"
                + "maquina02_1\tQtd de Maq. Ligada.: 00150 Qtd.Func.H.Distintas.: 00150 Qtd. Dias.: 00300,"
                + " Temp.Total.: 05760, Med.Horas.: 00038, Prim.Exce.: 15/11/2023 06:13:20,"
                + " Ulima.Exec.: 09/09/2024 20:37:20, Intervalo.: 1\n"
                + "maquina03_1\tQtd de Maq. Ligada.: 00300 Qtd.Func.H.Distintas.: 00300 Qtd. Dias.: 00300,"
                + " Temp.Total.: 00150, Med.Horas.: 00000, Prim.Exce.: 15/11/2023 06:13:20,"
                + " Ulima.Exec.: 09/09/2024 06:43:20, Intervalo.: 0\n";
        Path part = out.toPath().resolve("part-r-00000");
        assertEquals(expected, new String(Files.readAllBytes(part), StandardCharsets.UTF_8));
    }
}
