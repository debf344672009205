/*
 * Turns rows that pair RM-side data (RM_ columns and PAYLOAD) with Worldcheck_ columns into
 * per-hundred difference scores for name, date of birth, gender, type and match score. prepare
 * runs five stages in a fixed order, wrapping each result in NameScreeningDataFrame and calling
 * one method on it. Each stage reads columns built by earlier stages and drops its own working
 * columns. The first stage parses names and birth dates into parts, the middle stages compare them
 * with Levenshtein and Soundex distances, and the last adds a token-by-token name distance
 * computed row by row and joined back by HIT_ID.
 */
package aml

import org.apache.spark.SparkContext
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.functions._
import org.apache.commons.lang3.StringUtils

object data {

  /**
   * Stage order matters: generate_derivedEntityType drops PAYLOAD, which generate_cif_feature must
   * read first. calcNameRatio and calcDeepNameDist read Name, MName, SCORE and distance columns
   * made earlier. The spark.implicits import supplies the $ column syntax and the tuple encoder
   * that the map in calcDeepNameDist needs.
   */
  def prepare(spark: SparkSession,
              sc: SparkContext,
              streamingDF: DataFrame): DataFrame = {

    import spark.implicits._

    // Each stage returns a plain DataFrame, so the next stage must be wrapped again through this
    // helper.
    def extendDataFrame(dataFrame: DataFrame) = new NameScreeningDataFrame(dataFrame)

    // Holds only the wrapped frame. It is defined inside prepare so its methods can use the
    // imported implicits.
    class NameScreeningDataFrame(dataFrame: DataFrame) {

      /**
       * Worldcheck_DOB slicing assumes eight characters: "19800500" gives YYYY "1980", MM "05" and
       * DD null, because "00" counts as unknown. RM_DOB is split on '-'. MName is PAYLOAD without
       * its first four characters; for "#RMD  DOE JOHN" the tag regex gives MLast "doe" and MFirst
       * "john". Where the regex finds nothing, the parts come from a type C rule, then from a
       * split at '-', and finally MLast falls back to MName. Each MFirst step runs before its
       * MLast step because both test the old MLast. If the part lengths plus one space still miss
       * MName's length, both parts are re-split at the first space.
       */
      def generate_cif_feature: DataFrame = {

        /* Preprocess data to lowercase the names, duplicate columns, keep the actually names safe. */
        val cifWorldcheckRenamed = dataFrame
          .withColumn("First", trim(lower($"Worldcheck_First_Name")))
          .withColumn("Last", trim(lower($"Worldcheck_Last_Name")))
          .drop("Worldcheck_First_Name", "Worldcheck_Last_Name")
          .withColumnRenamed("CIF_HIT_ID", "HIT_ID")
          .withColumnRenamed("WorldCheck_ID", "UID")
          .withColumn("Name", concat(col("Last"), lit(" "), col("First")))
          .withColumn("Name", when($"Name".isNull, col("Last")).otherwise(col("Name")))

        /* Pre-process DOB column to three columns YYYY, MM, DD respectively,
           PreProcess RM_DOB to MYYYY, MMM, MDD respectively */
        val cifWorldcheckDetailDobName = cifWorldcheckRenamed
          .withColumn("YYYY", $"Worldcheck_DOB".substr(lit(1), length($"Worldcheck_DOB") - 4))
          .withColumn("MM", $"Worldcheck_DOB".substr(lit(5), length($"Worldcheck_DOB") - 6))
          .withColumn("DD", $"Worldcheck_DOB".substr(lit(7), length($"Worldcheck_DOB") - 6))
          .withColumn("MM", when($"MM" === lit("00"), null).otherwise(col("MM")))
          .withColumn("DD", when($"DD" === lit("00"), null).otherwise(col("DD")))
          .withColumn("MYYYY", split($"RM_DOB", "-").getItem(0))
          .withColumn("MMM", split($"RM_DOB", "-").getItem(1))
          .withColumn("MDD", split($"RM_DOB", "-").getItem(2))
          .withColumn("MLast",
                      trim(
                        lower(regexp_extract(col("PAYLOAD"),
                                             "#RM(C|D)  ([A-Z]+[-']?[A-Z]*) ([A-Z]+(.?\\s[A-Z]+)*)",
                                             2))))
          .withColumn("MFirst",
                      trim(
                        lower(regexp_extract(col("PAYLOAD"),
                                             "#RM(C|D)  ([A-Z]+[-']?[A-Z]*) ([A-Z]+(.?\\s[A-Z]+)*)",
                                             3))))
          .withColumn("MName", trim(lower($"PAYLOAD".substr(lit(5), length($"PAYLOAD") - 4))))
          .withColumn("MLast", when($"Worldcheck_Type" === lit("C"), col("MName")).otherwise(col("MLast")))
          .withColumn("MFirst", when($"Worldcheck_Type" === lit("C"), lit(null)).otherwise(col("MFirst")))
          .withColumn("MFirst",
                      when($"MLast" === lit("") && $"RM_Type" === lit("C"), lit("")).otherwise(col("MFirst")))
          .withColumn("MLast",
                      when($"MLast" === lit("") && $"RM_Type" === lit("C"), col("MName")).otherwise(col("MLast")))
          .withColumn("MFirst",
                      when($"MLast" === lit(""), regexp_extract(col("MName"), "([a-z]+)-(.*?)$", 1))
                        .otherwise(col("MFirst")))
          .withColumn("MLast",
                      when($"MLast" === lit(""), regexp_extract(col("MName"), "([a-z]+)-(.*?)$", 2))
                        .otherwise(col("MLast")))
          .withColumn("MLast", when($"MLast" === lit(""), col("MName")).otherwise(col("MLast")))
          .withColumn("Len_MFirst", length(col("MFirst")))
          .withColumn("Len_MFirst", when($"Len_MFirst".isNull, 0).otherwise(col("Len_MFirst")))
          .withColumn("Len_MLast", length(col("MLast")))
          .withColumn("Len_MLast", when($"Len_MLast".isNull, 0).otherwise(col("Len_MLast")))
          .withColumn("Len_MFL", col("Len_MFirst") + col("Len_MLast"))
          .withColumn("NameLen", length(col("MName")))
          .withColumn("NameLen",
                      when($"NameLen" =!= $"Len_MFL", col("NameLen") - lit(1)).otherwise("NameLen"))
          .withColumn("MLast",
                      when($"NameLen" =!= $"Len_MFL",
                           regexp_extract(col("MName"), "([a-z]+-?[a-z]*) (.*?)$", 1))
                        .otherwise(col("MLast")))
          .withColumn("MFirst",
                      when($"NameLen" =!= $"Len_MFL",
                           regexp_extract(col("MName"), "([a-z]+-?[a-z]*) (.*?)$", 2))
                        .otherwise(col("MFirst")))
          .drop("Len_MFL", "NameLen", "Len_MFirst", "Len_MLast")

        /* Type and gender should match between customer and screening data.
           Missing values get a distance of 0.2. */
        val cifWorldcheckTypematchFlag = cifWorldcheckDetailDobName
          .withColumn("Type_Matched",
                      when(($"RM_Type".isNull) || ($"Worldcheck_Type".isNull),
                           0.2).otherwise(levenshtein($"RM_Type", $"Worldcheck_Type")))
          .withColumn("Gender_Matched",
                      when(($"RM_Gender".isNull) || ($"Worldcheck_Gender".isNull),
                           0.2).otherwise(levenshtein($"RM_Gender", $"Worldcheck_Gender")))
          .withColumn("Distance_Match_Internal_Original",
                      levenshtein(col("INTERNAL_MATCH"), col("ORIGINAL_MATCH")))
          .withColumn("Lens_InternalMatch", size(split($"INTERNAL_MATCH", " ")))
          .withColumn("ScoreScaleFactor",
                      when($"Lens_InternalMatch" === 1, lit(0.5)).otherwise(lit(1)))
          .withColumn("SCORE", ceil($"ScoreScaleFactor" * $"SCORE"))
          .drop("ScoreScaleFactor", "Distance_Match_Internal_Original")

        // Type_Matched and Gender_Matched are 0.2 when either side is null, otherwise the
        // Levenshtein distance of the codes, so 0 when equal. A one-token INTERNAL_MATCH halves
        // SCORE, rounded up, so 85 becomes 43. PAYLOAD is still present for the next stage.
        cifWorldcheckTypematchFlag
      }

      /**
       * The match is a case-sensitive substring test, so "LTD" also matches inside longer words
       * and lowercase text never matches. Entity_Type is a plain copy of Worldcheck_Type.
       */
      def generate_derivedEntityType: DataFrame = {

        val dict =
          Set("LIMITED", "LTD", "BANK", "HOLDING", "GROUP", "INC", "COMPANY", "CORPORATION", "CAPITAL")
        // Builds the UDF over the given set; exists stops at the first word found in the string.
        def udfCheck(words: Set[String]) = udf((s: String) => words.exists(s.contains))

        // PAYLOAD is dropped here, so later stages rely only on MName, MFirst and MLast.
        val cifWorldcheckWithDerivedEntityType = dataFrame
          .withColumn("DerivedEntityType", udfCheck(dict)($"PAYLOAD"))
          .drop("PAYLOAD")
          .withColumn("Entity_Type", $"Worldcheck_Type")

        cifWorldcheckWithDerivedEntityType
      }

      /**
       * Each missing DOB part costs 0.2. Year "1980" against "1981", a null month and equal days
       * give 1 + 0.2 + 0 = 1.2 in Distance_DOB_MDOB. Name parts are cross-compared, First with
       * MLast and Last with MFirst. When one side is null the distance is the other side's length,
       * and when both are null it is null.
       */
      def calcDistanceFeature: DataFrame = {

        // A Soundex code is a letter plus three digits, so "john" and "jon" both give "J500" and
        // have distance 0. The four encoded distances pair First and Last with MFirst and MLast in
        // both orders, and a null side costs the other code's length, 4 or 0. Distance_YYYY_MYYYY
        // is kept, unlike the day and month distances.
        val cifWorldcheckWithDistanceFeature = dataFrame
          .withColumn("Distance_Name_MName", levenshtein(col("Name"), col("MName")))
          .withColumn("Distance_DD_MDD",
                      when($"DD".isNull || $"MDD".isNull, 0.2).otherwise(levenshtein($"DD", $"MDD")))
          .withColumn("Distance_MM_MMM",
                      when($"MM".isNull || $"MMM".isNull, 0.2).otherwise(levenshtein($"MM", $"MMM")))
          .withColumn("Distance_YYYY_MYYYY",
                      when($"YYYY".isNull || $"MYYYY".isNull, 0.2)
                        .otherwise(levenshtein($"YYYY", $"MYYYY")))
          .withColumn("Distance_DOB_MDOB",
                      col("Distance_DD_MDD") + col("Distance_MM_MMM") + col("Distance_YYYY_MYYYY"))
          .withColumn("Distance_First_MLast",
                      when($"First".isNull,
                           length($"MLast")).otherwise(when($"MLast".isNull,
                                                            length($"First")).otherwise(levenshtein($"First", $"MLast"))))
          .withColumn("Distance_Last_MFirst",
                      when($"Last".isNull,
                           length($"MFirst")).otherwise(when($"MFirst".isNull,
                                                             length($"Last")).otherwise(levenshtein($"Last", $"MFirst"))))
          .withColumn("Encoded_First", soundex(col("First")))
          .withColumn("Encoded_MLast", soundex(col("MLast")))
          .withColumn("Encoded_MFirst", soundex(col("MFirst")))
          .withColumn("Encoded_Last", soundex(col("Last")))
          .withColumn("Len_Encoded_First",
                      when($"First".isNull, lit(0)).otherwise(length($"Encoded_First")))
          .withColumn("Len_Encoded_MFirst",
                      when($"MFirst".isNull, lit(0)).otherwise(length($"Encoded_MFirst")))
          .withColumn("Len_Encoded_Last",
                      when($"Last".isNull, lit(0)).otherwise(length($"Encoded_Last")))
          .withColumn("Len_Encoded_MLast",
                      when($"MLast".isNull, lit(0)).otherwise(length($"Encoded_MLast")))
          .withColumn(
            "Distance_Encoded_First_Encoded_MFirst",
            when($"Encoded_First".isNull,
                 $"Len_Encoded_MFirst").otherwise(when($"MFirst".isNull,
                                                       $"Len_Encoded_First")
                                                    .otherwise(levenshtein($"Encoded_First", $"Encoded_MFirst"))))
          .withColumn("Distance_Encoded_Last_Encoded_MLast",
                      when($"Encoded_Last".isNull,
                           $"Len_Encoded_MLast").otherwise(when($"MLast".isNull,
                                                                $"Len_Encoded_Last")
                                                             .otherwise(levenshtein($"Encoded_Last", $"Encoded_MLast"))))
          .withColumn("Distance_Encoded_First_Encoded_MLast",
                      when($"Encoded_First".isNull,
                           $"Len_Encoded_MLast").otherwise(when($"MLast".isNull,
                                                                $"Len_Encoded_First")
                                                             .otherwise(levenshtein($"Encoded_First", $"Encoded_MLast"))))
          .withColumn("Distance_Encoded_Last_Encoded_MFirst",
                      when($"Encoded_Last".isNull,
                           $"Len_Encoded_MFirst").otherwise(when($"MFirst".isNull,
                                                                 $"Len_Encoded_Last")
                                                              .otherwise(levenshtein($"Encoded_Last", $"Encoded_MFirst"))))
          .drop(
            "Last", "First", "MLast", "MFirst", "YYYY", "MM", "DD", "MYYYY", "MMM", "MDD",
            "Distance_DD_MDD",
            "Distance_MM_MMM",
            "Len_Encoded_First",
            "Len_Encoded_MFirst",
            "Len_Encoded_Last",
            "Len_Encoded_MLast"
          )

        cifWorldcheckWithDistanceFeature
      }

      /**
       * The whole-name distance and the crossed-parts sum compete, and the smaller wins.
       * NameDiffScore divides it by MName's length, so 2 over "doe john" (8 characters) gives 25.
       * If either distance is null, gt yields null and the whole-name distance is used.
       */
      def calcNameRatio: DataFrame = {

        // The encoded score takes the smaller of the straight pairing (First/MFirst plus
        // Last/MLast) and the crossed pairing, divided by the MFirst and MLast code lengths: 1
        // over 4 + 4 gives 13. Distances 0, 0.2 and 1 for gender or type give 0, 20 and 100. A DOB
        // distance of 1.2 gives 120. AbbrDiffScore is 100 minus the already scaled SCORE.
        val cifWorldcheckWithNameRatio = dataFrame
          .withColumn("Distance_FLLF_MFLLF",
                      col("Distance_First_MLast") + col("Distance_Last_MFirst"))
          .withColumn(
            "Distance_FullName_Min",
            when(
              col("Distance_Name_MName").gt(col("Distance_FLLF_MFLLF")),
              col("Distance_FLLF_MFLLF")
            ).otherwise(col("Distance_Name_MName"))
          )
          .withColumn("Len_MName", length($"MName"))
          .withColumn("NameDiffScore",
                      ceil(col("Distance_FullName_Min") / col("Len_MName") * lit(100)))
          .withColumn(
            "Distance_Encoded_FFLL_MFFLL",
            col("Distance_Encoded_First_Encoded_MFirst") + col(
              "Distance_Encoded_Last_Encoded_MLast")
          )
          .withColumn(
            "Distance_Encoded_FLLF_MFLLF",
            col("Distance_Encoded_First_Encoded_MLast") + col(
              "Distance_Encoded_Last_Encoded_MFirst")
          )
          .withColumn(
            "Distance_Encoded_FullName_Min",
            when(col("Distance_Encoded_FFLL_MFFLL").gt(col("Distance_Encoded_FLLF_MFLLF")),
                 col("Distance_Encoded_FLLF_MFLLF"))
              .otherwise(col("Distance_Encoded_FFLL_MFFLL"))
          )
          .withColumn("Len_MFirst_Encoded", length(col("Encoded_MFirst")))
          .withColumn("Len_MFirst_Encoded",
                      when($"Len_MFirst_Encoded".isNull, 0).otherwise(col("Len_MFirst_Encoded")))
          .withColumn("Len_MLast_Encoded", length(col("Encoded_MLast")))
          .withColumn("Len_MLast_Encoded",
                      when($"Len_MLast_Encoded".isNull, 0).otherwise(col("Len_MLast_Encoded")))
          .withColumn("Len_MFL_Encoded",
                      col("Len_MFirst_Encoded") + col("Len_MLast_Encoded"))
          .withColumn(
            "NameEncodedDiffScore",
            ceil($"Distance_Encoded_FullName_Min" / $"Len_MFL_Encoded" * lit(100))
          )
          .withColumn("GenderDiffScore", ceil($"Gender_Matched" * lit(100)))
          .withColumn("TypeDiffScore", ceil($"Type_Matched" * lit(100)))
          .withColumn("DOBDiffScore", ceil($"Distance_DOB_MDOB" * lit(100)))
          .withColumn("AbbrDiffScore", lit(100) - $"SCORE")
          .drop(
            "Len_MName",
            "Type_Matched",
            "Gender_Matched",
            "Encoded_First",
            "Len_MFirst_Encoded",
            "Len_MLast_Encoded",
            "Len_MFL_Encoded",
            "Encoded_MLast",
            "Encoded_MFirst",
            "Encoded_Last",
            "Distance_FLLF_MFLLF",
            "Distance_FullName_Min",
            "Distance_Encoded_FFLL_MFFLL",
            "Distance_Encoded_FLLF_MFLLF",
            "Distance_Encoded_FullName_Min",
            "Distance_Name_MName",
            "Distance_DOB_MDOB",
            "Distance_First_MLast",
            "Distance_Last_MFirst",
            "Distance_Encoded_First_Encoded_MFirst",
            "Distance_Encoded_Last_Encoded_MLast",
            "Distance_Encoded_First_Encoded_MLast",
            "Distance_Encoded_Last_Encoded_MFirst"
          )

        // Name, MName and HIT_ID survive alongside the scores, Distance_YYYY_MYYYY and
        // Lens_InternalMatch, because calcDeepNameDist needs them.
        cifWorldcheckWithNameRatio
      }

      /**
       * Names are split on whitespace, commas or hyphens, so "doe-smith, john" gives doe, smith,
       * an empty token and john. Sorting only changes SortedMName, whose length scales the score.
       * The per-row Scala distance is joined back on HIT_ID.
       */
      def calcDeepNameDist: DataFrame = {

        /** calculates the distance between Name and MName token by token **/
        val cifWorldcheckWithNamearray = dataFrame
          .withColumn("NameArray", split(trim(lower($"Name")), "\\s|,|-"))
          .withColumn("SortedNameArray", sort_array($"NameArray"))
          .withColumn("SortedName", concat_ws(" ", $"SortedNameArray"))
          .withColumn("MNameArray", split(trim(lower($"MName")), "\\s|,|-"))
          .withColumn("SortedMNameArray", sort_array($"MNameArray"))
          .withColumn("SortedMName", concat_ws(" ", $"SortedMNameArray"))

        // Runs in Scala per row and yields (HIT_ID, Option[Int]) pairs; None becomes null after
        // toDF.
        val deepNameDistance = cifWorldcheckWithNamearray
          .map((r: Row) => {
            val sortedMNameArray = r.getAs[Seq[String]](
              "SortedMNameArray"
            )
            val sortedNameArray = r.getAs[Seq[String]](
              "SortedNameArray"
            )
            // For each MName token, this takes the smallest distance to any Name token and sums
            // those minimums over MName. For example, "doe j" against "john doe" gives 0 + 0 = 0.
            // A missing Name (no screening last name) gives no distance, so DeepNameDiffScore is null.
            val distance =
              // A null array from either side, MName included, short-circuits to None. Otherwise
              // each MName token keeps its best Name-token score, and the scores are summed.
              if (sortedNameArray == null || sortedMNameArray == null) None else Some(
              (
                for (mNameItem <- sortedMNameArray.map(_.trim))
                  yield
                    (
                      for (nameItem <- sortedNameArray.map(_.trim))
                        yield {
                          val tNameItem = StringUtils.trim(nameItem)
                          val tMNameItem = StringUtils.trim(mNameItem)
                          // A leading "(" would open an unclosed group in the regex built below,
                          // so it is swapped for "0".
                          val firstcharofName = if (tNameItem.slice(0, 1) == "(") {
                            "0"
                          } else {
                            tNameItem.slice(0, 1)
                          }
                          // an initial (first letter plus at most one character) counts as a full match
                          val pattern = ("^" + firstcharofName + ".?" + "$").r
                          // The test runs one way only: MName "j" matches Name token "john", but
                          // Name token "j" against MName "john" falls through to Levenshtein,
                          // giving 3. An empty Name token has no first character, so the pattern
                          // becomes "^.?$" and matches any MName token of at most one character.
                          pattern.findFirstIn(tMNameItem) match {
                            case Some(_) => 0
                            case None => StringUtils.getLevenshteinDistance(tNameItem, tMNameItem)
                          }
                        }
                      )
                    reduce ((x, y) => math.min(x, y))
                )
                .reduce(_ + _))
            // HIT_ID is the join key. Repeated HIT_ID values pair every copy with every distance
            // in the join below.
            val hitId = r.getAs[String]("HIT_ID")
            (hitId, distance)
          })

        val deepNameDistanceDF = deepNameDistance.toDF("HIT_ID", "Distance_Deep_Name_Mname")

        /** calculate deep name distance **/
        val cifWorldcheckWithDeepNameDiffScore = cifWorldcheckWithNamearray
          .join(deepNameDistanceDF, "HIT_ID")
          .withColumn("DeepNameDiffScore",
                      round($"Distance_Deep_Name_Mname" / length($"SortedMName") * lit(100)))
          .drop(
            "SortedMName",
            "MNameArray",
            "SortedMNameArray",
            "NameArray",
            "SortedNameArray",
            "SortedName",
            "Distance_Deep_Name_Mname"
          )

        // The join is inner, so rows with a null HIT_ID drop out. DeepNameDiffScore rounds the
        // distance over SortedMName's length, spaces included: 1 over "doe jon" (7 characters)
        // gives 14.
        cifWorldcheckWithDeepNameDiffScore
      }

    }

    /*** business logic starts ***/

    /** generate features **/
    val withFeature = extendDataFrame(streamingDF).generate_cif_feature

    /** generate derivedEntityType **/
    val withDerivedEntity = extendDataFrame(withFeature).generate_derivedEntityType

    /** generate distance as feature **/
    val withDist = extendDataFrame(withDerivedEntity).calcDistanceFeature

    /** calculate the individual ratios,i.e., ratios for names+dob **/
    val withRatio = extendDataFrame(withDist).calcNameRatio

    /** calculate deep name based distance **/
    val withDeepName = extendDataFrame(withRatio).calcDeepNameDist

    /*** business logic ends ***/

    withDeepName
  }

}
