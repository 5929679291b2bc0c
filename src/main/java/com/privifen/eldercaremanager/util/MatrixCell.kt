package com.privifen.eldercaremanager.util

/**
 * One cell of the care matrix: dimension (饮水/服药/血压/情绪) × period (早/午/晚/夜).
 */
data class MatrixCell(
    val dimension: String,
    val period: String,
    val value: String
)
