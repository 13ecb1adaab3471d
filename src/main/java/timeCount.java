/*
 * Counts, for each machine, how many on/off intervals it logged and how long it ran, and reports
 * only machines whose intervals add up to at least 300 days. TokenizerMapper keeps only
 * whitespace-separated rows whose third field is "1". For each such row it emits the second field
 * plus "_1" as the key, and the start and end timestamps as a "start,end" pair. IntDiasReducer
 * reads those pairs in seconds, works out doubled seconds, day counts and unique starts, then
 * halves the hour figures and writes one formatted line per qualifying key.
 */
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class timeCount {

    public static class IntDiasReducer
            extends Reducer<Text, Text, Text, Text> {

        /**
         * Lives for the whole reducer instance, so the INICIO header is written only once per
         * reduce task, keyed with the first key that passes the 300-day filter.
         */
        private boolean firstIteration = true;

        @Override
        public void reduce(Text key, Iterable<Text> values,
                           Context context
        ) throws IOException, InterruptedException {
            int count = 0;
            int countDays = 0;
            long totalTimestampDifference = 0;  // em segundos (dobrado)
            long minColumn3 = Long.MAX_VALUE;  // em segundos
            long maxColumn4 = Long.MIN_VALUE;  // em segundos
            // Holds the raw start strings, so two starts written differently (say "1000" and
            // "1.0E3") count as two distinct values.
            Set<String> uniqueDates = new HashSet<>();
            for (Text val : values) {
                String[] parts = val.toString().split(",");

                // Converter de notação científica para inteiro e multiplicar por 1000 para simular milissegundos
                double column3 = Double.parseDouble(parts[0]) * 1000;
                double column4 = Double.parseDouble(parts[1]) * 1000; // para simular milissegundos

                // The long division by 1000 drops leftover milliseconds before doubling, e.g.
                // start 1000 s and end 8200 s give (8200000 - 1000000) / 1000 * 2 = 14400.
                totalTimestampDifference += ((Math.round(column4) -
                        Math.round(column3)) / 1000)*2;
                count += 1;

                // Min and max are read as whole seconds, in plain or scientific notation, and are
                // multiplied by 1000 when formatted.
                long currentColumn3 = (long) Double.parseDouble(parts[0]);
                long currentColumn4 = (long) Double.parseDouble(parts[1]);

                minColumn3 = Math.min(minColumn3, currentColumn3);
                maxColumn4 = Math.max(maxColumn4, currentColumn4);

                uniqueDates.add(parts[0]);

                Date date1 = new Date((long) column3);
                Date date2 = new Date((long) column4);

                long diffInMillies = Math.abs(date2.getTime() - date1.getTime());
                // Adding 0.5 rounds to the nearest whole day; 7200000 ms is 0.083 days, which
                // becomes 0.
                int diffInDays = (int) (diffInMillies / (24 * 60 * 60 * 1000.0) +0.5);  // 24 horas * 60 minutos * 60 segundos * 1000 milissegundos

                // An interval shorter than half a day still counts as one day, so countDays is
                // never less than count.
                if (diffInDays == 0) {
                    countDays += 1;
                } else {
                    countDays += diffInDays;
                }
            }

            int uniqueDateCount = uniqueDates.size();

            // For the 14400 example with count 1 this gives (int)(4.0 + 0.5) = 4 doubled hours;
            // count is at least 1 because reduce only runs for keys that received values.
            int mediaHorasComoInt = (int) ((Math.round((totalTimestampDifference / 3600.0) / count * 100.0) / 100.0) + 0.5);

            // The added 0.5 before ceil pushes the result up by one whenever the doubled hours are
            // whole, so 14400 gives ceil(4.5) = 5.
            int horaTotalComoInt = (int) (Math.ceil(totalTimestampDifference / 3600.0+0.5));

            // Converter timestamps para datas legíveis
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // The min and max were cast to long, dropping fractional seconds; the format uses the
            // JVM's default time zone.
            String formattedMaxColumn4Date = sdf.format(new Date(maxColumn4 * 1000));
            String formattedMinColumn3Date = sdf.format(new Date(minColumn3 * 1000));

            // Integer division runs before Math.round, so an odd value is truncated: 5 / 2 = 3
            // would be 2, and the example's 5 and 4 both become 2.
            horaTotalComoInt = Math.round(horaTotalComoInt/2);
            mediaHorasComoInt=Math.round(mediaHorasComoInt/2);

            if (countDays >= 300) {
                if (firstIteration) {
                    String mens_INICIO = "INICIO _________________________________________________________________________________________________________________________________________________ \n";
                    context.write(key, new Text(mens_INICIO));
                    firstIteration = false;
                }

                // Intervalo is 1 when the halved average is at least one hour and 0 otherwise; the
                // two branches differ only in that flag.
                if (mediaHorasComoInt >= 1) {
                    String result = "Qtd de Maq. Ligada.: " + String.format("%05d", count)
                            + " Qtd.Func.H.Distintas.: " + String.format("%05d", uniqueDateCount)
                            + " Qtd. Dias.: " + String.format("%05d", countDays)
                            + ", Temp.Total.: " + String.format("%05d", horaTotalComoInt)
                            + ", Med.Horas.: " + String.format("%05d", mediaHorasComoInt)
                            + ", Prim.Exce.: " + formattedMinColumn3Date
                            + ", Ulima.Exec.: " + formattedMaxColumn4Date
                            + ", Intervalo.: 1";

                    context.write(key, new Text(result));
                } else {

                    // Resultado final
                    String result = "Qtd de Maq. Ligada.: " + String.format("%05d", count)
                            + " Qtd.Func.H.Distintas.: " + String.format("%05d", uniqueDateCount)
                            + " Qtd. Dias.: " + String.format("%05d", countDays)
                            + ", Temp.Total.: " + String.format("%05d", horaTotalComoInt)
                            + ", Med.Horas.: " + String.format("%05d", mediaHorasComoInt)
                            + ", Prim.Exce.: " + formattedMinColumn3Date
                            + ", Ulima.Exec.: " + formattedMaxColumn4Date
                            + ", Intervalo.: 0";

                    context.write(key, new Text(result));
                }
            }

        }
    }

    public static class TokenizerMapper
            extends Mapper<Object, Text, Text, Text> {

        private Text word = new Text();

        @Override
        public void map(Object key, Text value, Context context
        ) throws IOException, InterruptedException {
            // Only the field lengths are checked here, so a non-numeric timestamp passes the
            // filter and then makes Double.parseDouble throw in the reducer.
            String[] tokens = value.toString().split("\\s+");

            // Verificar se a linha possui pelo menos 5 tokens e os campos no formato esperado
            if (tokens.length >= 5 && (tokens[2].equals("1"))
                    && !tokens[0].isEmpty() && !tokens[1].isEmpty()
                    && !tokens[2].isEmpty() && !tokens[3].isEmpty() && !tokens[4].isEmpty()
                    && tokens[3].length() == 14 && tokens[4].length() == 14 && tokens[1].length() == 9 && tokens[2].length() == 1
            ) {
                // Filtrar apenas linhas em que o índice 2 é igual a 1
                word.set(tokens[1] + "_" + tokens[2]);
                // The timestamps go out unchanged as text; the reducer parses them as seconds in
                // plain or scientific notation.
                String outputVal = tokens[3] + "," + tokens[4];
                context.write(word, new Text(outputVal));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        Job job = Job.getInstance(conf, "word count");
        job.setJarByClass(timeCount.class);
        job.setMapperClass(TokenizerMapper.class);
        job.setReducerClass(IntDiasReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        // args[0] is the input path and args[1] the output directory; no combiner is set, so every
        // mapped pair reaches the reducer.
        FileInputFormat.addInputPath(job, new Path(args[0]));
        FileOutputFormat.setOutputPath(job, new Path(args[1]));
        // Waits for the job with progress output and exits with 0 on success and 1 on failure.
        System.exit(job.waitForCompletion(true) ? 0 : 1);
    }
}
