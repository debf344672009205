package aml

import org.apache.spark.sql.SparkSession

/** Runs data.prepare on a CSV of screening hits with a header row, e.g. the hits.csv beside this file. */
object example {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().master("local[*]").appName("aml-example").getOrCreate()
    spark.sparkContext.setLogLevel("WARN")
    val hits = spark.read.option("header", "true").csv(args(0))
    val features = data.prepare(spark, spark.sparkContext, hits)
    features.show(Int.MaxValue, truncate = false)
    spark.stop()
  }
}
