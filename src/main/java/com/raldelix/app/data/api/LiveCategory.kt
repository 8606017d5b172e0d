/*
 * Gson maps the snake_case category JSON keys; parent_id may be absent or null.
 */
package com.raldelix.app.data.api

import com.google.gson.annotations.SerializedName

data class LiveCategory(
    @SerializedName("category_id") val categoryId: String,
    @SerializedName("category_name") val categoryName: String,
    @SerializedName("parent_id") val parentId: Int?
)
