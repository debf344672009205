/*
 * Tests for data.prepare: each test builds a few Hit rows, turns them into a DataFrame with the
 * shared local Spark session, and checks the feature columns of the row for each hit id. A hit's
 * default fields describe screening and record values that agree, so a test changes only the
 * fields under test and reads the scores that follow. Row lookup goes through the private prepare
 * helper, so the ids within one call must be distinct.
 */
package aml

import org.apache.spark.sql.{Row, SparkSession}
import org.junit.Assert._
import org.junit.Test

/**
 * The defaults give a hit whose name, birth date, type and gender agree on both sides. So Hit(id)
 * alone yields zero for every difference score, as the first test checks for the hit "same".
 */
case class Hit(CIF_HIT_ID: String,
               Worldcheck_First_Name: String = "John",
               Worldcheck_Last_Name: String = "Smith",
               PAYLOAD: String = "#RMD  SMITH JOHN",
               Worldcheck_DOB: String = "19850312",
               RM_DOB: String = "1985-03-12",
               Worldcheck_Type: String = "D",
               RM_Type: String = "D",
               Worldcheck_Gender: String = "M",
               RM_Gender: String = "M",
               INTERNAL_MATCH: String = "JOHN SMITH",
               ORIGINAL_MATCH: String = "JOHN SMITH",
               SCORE: Int = 100,
               WorldCheck_ID: String = "WC1")

object DataTest {
  /**
   * The session is lazy, so it starts on first use. getOrCreate returns a session already running
   * in the JVM, so every test shares one single-threaded local session with the UI turned off.
   */
  lazy val spark: SparkSession =
    SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false").getOrCreate()
}

class DataTest {
  import DataTest.spark
  import spark.implicits._

  /** Runs data.prepare on the hits and returns its rows by HIT_ID. */
  private def prepare(hits: Hit*): Map[String, Row] =
    // collect brings every output row to the driver, and toMap keys them by HIT_ID. A duplicate id
    // would silently keep only the last row with that id.
    data.prepare(spark, spark.sparkContext, hits.toDF()).collect()
      .map(r => r.getAs[String]("HIT_ID") -> r).toMap

  @Test def prepareComputesTheFeaturesOfEachHit(): Unit = {
    val out = prepare(Hit("same"),
                      Hit("differs", PAYLOAD = "#RMD  SMYTHE JON"),
                      Hit("single", INTERNAL_MATCH = "SMITH", SCORE = 85))
    // The payload "SMITH JOHN" is expected as Name and MName "smith john": lower-cased, with last
    // name before first.
    val same = out("same")
    assertEquals("smith john", same.getAs[String]("Name"))
    assertEquals("smith john", same.getAs[String]("MName"))
    assertEquals("WC1", same.getAs[String]("UID"))
    assertEquals("D", same.getAs[String]("Entity_Type"))
    assertEquals(false, same.getAs[Boolean]("DerivedEntityType"))
    assertEquals(2, same.getAs[Int]("Lens_InternalMatch"))
    assertEquals(100L, same.getAs[Long]("SCORE"))
    for (score <- Seq("NameDiffScore", "NameEncodedDiffScore", "GenderDiffScore", "TypeDiffScore",
                      "DOBDiffScore", "AbbrDiffScore"))
      assertEquals(score, 0L, same.getAs[Long](score))
    assertEquals(0.0, same.getAs[Double]("DeepNameDiffScore"), 0.0)

    // The misspelt payload "SMYTHE JON" is expected to score 30 on both the plain and the deep
    // name difference.
    assertEquals(30L, out("differs").getAs[Long]("NameDiffScore"))
    assertEquals(30.0, out("differs").getAs[Double]("DeepNameDiffScore"), 0.0)

    assertEquals(1, out("single").getAs[Int]("Lens_InternalMatch"))
    // A one-word internal match drops SCORE from 85 to 43 and sets AbbrDiffScore to 57. The two
    // sum to 100.
    assertEquals(43L, out("single").getAs[Long]("SCORE"))
    assertEquals(57L, out("single").getAs[Long]("AbbrDiffScore"))
  }

  @Test def nameScoresFollowThePayloadNameSplitAndItsFallbacks(): Unit = {
    val out = prepare(
      Hit("company", Worldcheck_First_Name = null, Worldcheck_Last_Name = "Acme-Beta & Co",
          PAYLOAD = "#RMC  ACME-BETA & CO", RM_Type = "C"),
      Hit("hyphen", Worldcheck_First_Name = "Jones", PAYLOAD = "#RMD  SMITH-JONES"),
      Hit("reversed", PAYLOAD = "#RMD  JOHN SMITH"),
      Hit("noFirst", Worldcheck_First_Name = null))
    // RM_Type "C" keeps the whole name as MLast instead of splitting it at the hyphen
    assertEquals("acme-beta & co", out("company").getAs[String]("MName"))
    assertEquals(0L, out("company").getAs[Long]("NameEncodedDiffScore"))
    // "smith-jones" splits into MFirst "smith" and MLast "jones", the swap of Last and First
    assertEquals(0L, out("hyphen").getAs[Long]("NameDiffScore"))
    // reversed name order is not penalised: the first/last-swapped comparison matches
    assertEquals(0L, out("reversed").getAs[Long]("NameDiffScore"))
    assertEquals(0L, out("reversed").getAs[Long]("NameEncodedDiffScore"))
    // With no first name, Name is built from the last name alone. The comparison against the
    // two-word payload then scores 50.
    assertEquals("smith", out("noFirst").getAs[String]("Name"))
    assertEquals(50L, out("noFirst").getAs[Long]("NameDiffScore"))
  }

  @Test def birthDatesCountADoubleZeroDayOrMonthAsMissing(): Unit = {
    val out = prepare(Hit("year", RM_DOB = "1986-03-12"),
                      Hit("noDay", Worldcheck_DOB = "19850300"),
                      Hit("noMonth", Worldcheck_DOB = "19850012"))
    // A record birth year one later than the screening year gives a distance of 1.0, and that
    // alone is expected to push DOBDiffScore to its highest value of 100.
    assertEquals(1.0, out("year").getAs[Double]("Distance_YYYY_MYYYY"), 0.0)
    assertEquals(100L, out("year").getAs[Long]("DOBDiffScore"))
    // A "00" day or month scores 20, the same value the type and gender test expects for a missing
    // field.
    assertEquals(20L, out("noDay").getAs[Long]("DOBDiffScore"))
    assertEquals(20L, out("noMonth").getAs[Long]("DOBDiffScore"))
  }

  @Test def typeAndGenderScoreMissingAs20AndDifferingAbove(): Unit = {
    val out = prepare(Hit("noGender", RM_Gender = null),
                      Hit("otherGender", RM_Gender = "F"),
                      Hit("noType", Worldcheck_Type = null),
                      Hit("otherType", RM_Type = "C"))
    // A null field scores 20 and a differing one scores 100, for both gender and type.
    assertEquals(20L, out("noGender").getAs[Long]("GenderDiffScore"))
    assertEquals(100L, out("otherGender").getAs[Long]("GenderDiffScore"))
    assertEquals(20L, out("noType").getAs[Long]("TypeDiffScore"))
    assertEquals(100L, out("otherType").getAs[Long]("TypeDiffScore"))
  }

  @Test def derivedEntityTypeFlagsCompanyWordsInThePayload(): Unit = {
    val out = prepare(Hit("company", PAYLOAD = "#RMC  ACME HOLDING"))
    // "HOLDING" in the payload sets the flag, while the default payload "SMITH JOHN" leaves it
    // false.
    assertEquals(true, out("company").getAs[Boolean]("DerivedEntityType"))
  }

  @Test def deepNameDistanceCountsAnInitialAsMatching(): Unit = {
    val out = prepare(Hit("initial", Worldcheck_Last_Name = "Doe", PAYLOAD = "#RMD  DOE J"),
                      Hit("misspelt", Worldcheck_Last_Name = "Doe", PAYLOAD = "#RMD  DOE JON"),
                      Hit("noLast", Worldcheck_Last_Name = null))
    // The initial "J" is expected to count as a match for "john", so the deep score is 0.
    assertEquals(0.0, out("initial").getAs[Double]("DeepNameDiffScore"), 0.0)
    // "jon" is one edit from "john": 1 over the 7 characters of "doe jon"
    assertEquals(14.0, out("misspelt").getAs[Double]("DeepNameDiffScore"), 0.0)
    // a missing screening last name leaves Name null: the hit is kept with no deep-name score
    assertTrue(out("noLast").isNullAt(out("noLast").fieldIndex("DeepNameDiffScore")))
  }
}
