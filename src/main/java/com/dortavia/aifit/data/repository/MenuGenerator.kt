/*
 * Builds an offline three-meal sample menu from a daily calorie target. generate splits the target
 * into breakfast, lunch and dinner budgets and builds one fixed candidate dish per meal, deriving
 * each dish's macros from its budget. Each candidate then goes through mealContainsAny, and a hit
 * swaps it for the same-type dish from lightAlternate with the same calorie budget. The chosen
 * meals are summed into a SampleMenu flagged as a local sample. The object holds no state, so
 * every call builds fresh meals and a new menu id.
 */
package com.dortavia.aifit.data.repository

import com.dortavia.aifit.data.models.CookingStep
import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.SampleIngredient
import com.dortavia.aifit.data.models.SampleMeal
import com.dortavia.aifit.data.models.SampleMenu
import java.util.UUID
import kotlin.math.roundToInt

/**
 * 离线 fallback：根据目标热量生成一份"标准"样例套餐。
 *
 * 设计原则：
 * - 3 餐比例固定：早 30% / 中 40% / 晚为剩余热量
 * - 避开关键词：菜名、配料或步骤命中 avoidKeywords 的样例菜会换成同餐次的轻食替代
 * - 所有样例菜都自带 [CookingStep] + 配料列表
 */
object MenuGenerator {

    /**
     * Returns a menu whose totalCalories equals targetCal, because dinner takes the remainder and
     * every replacement keeps its meal's budget. With the default empty avoidKeywords, no matching
     * is done.
     */
    fun generate(
        targetCal: Int,
        avoidKeywords: List<String> = emptyList(),
    ): SampleMenu {
        // toInt truncates toward zero, so fractions are dropped here and in the lunch share; for
        // example, 1999 gives 599.7, stored as 599.
        val breakfastCal = (targetCal * 0.30).toInt()
        val lunchCal = (targetCal * 0.40).toInt()
        // Dinner is the remainder, so truncation never loses calories: for 1999 it gets 1999 - 599
        // - 799 = 601, slightly above 30%.
        val dinnerCal = targetCal - breakfastCal - lunchCal

        // Macro grams convert calorie shares at 4 kcal/g for protein and carbs and 9 kcal/g for
        // fat. The shares add up to 1.0, as they do in every dish here. A 600 kcal breakfast gives
        // 37.5 g protein, 75 g carbs and about 16.7 g fat. Ingredient amounts are fixed and do not
        // scale with the budget.
        val breakfastCandidate = SampleMeal(
            id = "sample-breakfast",
            type = MealType.BREAKFAST,
            dishName = "燕麦牛奶蛋杯",
            description = "高蛋白碳水组合，10 分钟出锅",
            calories = breakfastCal,
            proteinG = breakfastCal * 0.25 / 4.0,
            carbG = breakfastCal * 0.50 / 4.0,
            fatG = breakfastCal * 0.25 / 9.0,
            ingredients = listOf(
                SampleIngredient("燕麦", 50.0, "g"),
                SampleIngredient("牛奶", 250.0, "ml"),
                SampleIngredient("鸡蛋", 2.0, "个"),
            ),
            cookingSteps = listOf(
                CookingStep(
                    "准备燕麦糊",
                    "燕麦 50g 倒入小锅，加入 250ml 牛奶，中小火加热 3 分钟，期间用勺子搅拌防止粘底，煮至燕麦吸满奶汁变软。",
                ),
                CookingStep(
                    "煎制溏心蛋",
                    "平底锅中火预热 1 分钟，刷一层薄油，打入 2 个鸡蛋保持蛋黄完整，盖盖焖 2 分钟至蛋白凝固蛋黄微溏。",
                ),
                CookingStep(
                    "组合装杯",
                    "将煮好的燕麦糊盛入深杯，顶部轻轻放上两个溏心蛋，可撒一小撮黑胡椒和海盐调味，趁热享用。",
                ),
            ),
        )

        // Lunch uses a 35/40/25 protein/carb/fat split; at 800 kcal that is about 70 g protein, 80
        // g carbs and 22.2 g fat.
        val lunchCandidate = SampleMeal(
            id = "sample-lunch",
            type = MealType.LUNCH,
            dishName = "香煎鸡胸配西兰花",
            description = "健身标配，高蛋白低脂",
            calories = lunchCal,
            proteinG = lunchCal * 0.35 / 4.0,
            carbG = lunchCal * 0.40 / 4.0,
            fatG = lunchCal * 0.25 / 9.0,
            ingredients = listOf(
                SampleIngredient("鸡胸肉", 150.0, "g"),
                SampleIngredient("西兰花", 200.0, "g"),
                SampleIngredient("糙米", 80.0, "g"),
            ),
            cookingSteps = listOf(
                CookingStep(
                    "腌制鸡胸",
                    "鸡胸肉 150g 切成 1cm 厚片，放入碗中加入 1/2 茶匙黑胡椒、1/2 茶匙海盐、1 汤匙橄榄油，抓匀腌制 10 分钟让肉入味。",
                ),
                CookingStep(
                    "煮熟糙米",
                    "糙米 80g 淘洗两次，倒入小锅加 160ml 水煮沸，转小火盖盖焖煮 20 分钟，关火再焖 5 分钟让米粒松软。",
                ),
                CookingStep(
                    "平底锅煎制",
                    "平底锅中火预热 1 分钟，放入鸡胸肉煎 3 分钟至底面金黄后翻面，再煎 3 分钟至熟透，起锅后静置 2 分钟再切条。",
                ),
                CookingStep(
                    "焯烫西兰花",
                    "西兰花 200g 掰成小朵洗净，沸水中加少许盐焯 90 秒后立刻捞入冰水，保持翠绿和脆嫩口感。",
                ),
                CookingStep(
                    "组装装盘",
                    "糙米铺底，摆上鸡胸条和西兰花，最后淋半汤匙橄榄油和少许黑胡椒即可，也可挤少许柠檬汁提味。",
                ),
            ),
        )

        // Dinner's macros scale from dinnerCal, which absorbs the truncation remainder, so they
        // can be based on slightly more than 30% of the target.
        val dinnerCandidate = SampleMeal(
            id = "sample-dinner",
            type = MealType.DINNER,
            dishName = "三文鱼土豆沙拉",
            description = "Omega-3 丰富，好吃又减脂",
            calories = dinnerCal,
            proteinG = dinnerCal * 0.30 / 4.0,
            carbG = dinnerCal * 0.40 / 4.0,
            fatG = dinnerCal * 0.30 / 9.0,
            ingredients = listOf(
                SampleIngredient("三文鱼", 120.0, "g"),
                SampleIngredient("菠菜", 150.0, "g"),
                SampleIngredient("土豆", 1.0, "个"),
            ),
            cookingSteps = listOf(
                CookingStep(
                    "蒸熟土豆",
                    "土豆 1 个去皮切成 2cm 块，蒸锅水沸后上锅蒸 15 分钟，竹签能轻松穿透即可取出稍微放凉。",
                ),
                CookingStep(
                    "腌制三文鱼",
                    "三文鱼 120g 擦干水分，两面均匀撒海盐和黑胡椒，淋半汤匙橄榄油，静置 5 分钟让调味渗入。",
                ),
                CookingStep(
                    "香煎三文鱼",
                    "不粘锅中火预热 1 分钟，鱼皮朝下放入煎 3 分钟至皮脆，翻面再煎 2 分钟至熟透，共约 5 分钟。",
                ),
                CookingStep(
                    "焯烫菠菜",
                    "菠菜 150g 洗净，沸水中焯 30 秒立刻捞出过冰水去涩味，轻轻挤干水分备用。",
                ),
                CookingStep(
                    "组装沙拉",
                    "大碗中放入土豆块和菠菜，摆上煎好的三文鱼，淋一汤匙橄榄油、少许柠檬汁和黑胡椒，搅拌均匀即可。",
                ),
            ),
        )

        // 关键词避开：如果候选命中，则换备用
        val meals = listOf(breakfastCandidate, lunchCandidate, dinnerCandidate).map { candidate ->
            if (mealContainsAny(candidate, avoidKeywords)) {
                // 简单替代：轻食版本
                lightAlternate(candidate.type, candidate.calories)
            } else {
                // Only matched candidates are swapped, and each replacement keeps
                // candidate.calories, so the 30/40/remainder split and the menu total stay the
                // same. The alternate is returned as is, without a second keyword check.
                candidate
            }
        }

        // Macro totals are summed as doubles and rounded once, so per-meal fractions are not
        // rounded away one by one. At 2000 kcal with no swaps, the carbs come to about 75 + 80 +
        // 60 = 215 g. The id is a random UUID, so repeated calls with the same input still give
        // different menu ids.
        return SampleMenu(
            id = UUID.randomUUID().toString(),
            totalCalories = meals.sumOf { it.calories },
            totalProteinG = meals.sumOf { it.proteinG }.roundToInt(),
            totalCarbG = meals.sumOf { it.carbG }.roundToInt(),
            totalFatG = meals.sumOf { it.fatG }.roundToInt(),
            meals = meals,
            isLocalSample = true,
        )
    }

    /**
     * Matching is a case-sensitive substring search over the dish name, ingredient names, and
     * every step title and detail. The description and ingredient amounts are not searched.
     */
    private fun mealContainsAny(meal: SampleMeal, keywords: List<String>): Boolean {
        // With no keywords, the haystack is never built.
        if (keywords.isEmpty()) return false
        val haystack = buildString {
            append(meal.dishName)
            // The spaces between fields stop the end of one field and the start of the next from
            // matching together, unless a keyword itself contains a space.
            append(' ')
            append(meal.ingredients.joinToString(" ") { it.name })
            append(' ')
            append(meal.cookingSteps.joinToString(" ") { it.title + " " + it.detail })
        }
        // Empty keywords are skipped because contains of an empty string is true, which would
        // otherwise flag every meal. A single hit from any keyword is enough.
        return keywords.any { it.isNotEmpty() && haystack.contains(it) }
    }

    /**
     * Maps a meal type to its fixed lighter dish and scales the macros from the given calories the
     * same way as the main candidates. Each id is the matching candidate id with a -light suffix.
     */
    private fun lightAlternate(type: MealType, calories: Int): SampleMeal {
        return when (type) {
            // The breakfast alternate leans on carbs at 20/65/15; at 600 kcal it gives 30 g
            // protein, about 97.5 g carbs and about 10 g fat.
            MealType.BREAKFAST -> SampleMeal(
                id = "sample-breakfast-light", type = MealType.BREAKFAST,
                dishName = "山药小米粥配蒸蛋",
                description = "温和好消化，恢复期首选",
                calories = calories,
                proteinG = calories * 0.20 / 4.0,
                carbG = calories * 0.65 / 4.0,
                fatG = calories * 0.15 / 9.0,
                ingredients = listOf(
                    SampleIngredient("小米", 50.0, "g"),
                    SampleIngredient("山药", 100.0, "g"),
                    SampleIngredient("鸡蛋", 1.0, "个"),
                ),
                cookingSteps = listOf(
                    CookingStep(
                        "煮小米粥",
                        "小米 50g 淘洗干净，加 600ml 水大火煮沸后转小火慢煮 20 分钟至浓稠。",
                    ),
                    CookingStep(
                        "加入山药",
                        "山药 100g 去皮切小块，放入粥中再煮 10 分钟至软糯。",
                    ),
                    CookingStep(
                        "蒸蛋",
                        "鸡蛋打散加 80ml 温水和少许盐，蒸锅水沸后蒸 8 分钟至凝固，和粥同食。",
                    ),
                ),
            )
            // The lunch alternate keeps the main lunch's 35/40/25 split, so a swap changes the
            // dish and steps but not the macros.
            MealType.LUNCH -> SampleMeal(
                id = "sample-lunch-light", type = MealType.LUNCH,
                dishName = "清蒸鸡胸配时蔬",
                description = "无油清蒸，温和高蛋白",
                calories = calories,
                proteinG = calories * 0.35 / 4.0,
                carbG = calories * 0.40 / 4.0,
                fatG = calories * 0.25 / 9.0,
                ingredients = listOf(
                    SampleIngredient("鸡胸肉", 150.0, "g"),
                    SampleIngredient("胡萝卜", 100.0, "g"),
                    SampleIngredient("白米饭", 120.0, "g"),
                ),
                cookingSteps = listOf(
                    CookingStep(
                        "处理鸡胸",
                        "鸡胸肉 150g 切薄片，用少许盐和葱姜水腌 10 分钟去腥。",
                    ),
                    CookingStep(
                        "上锅清蒸",
                        "鸡胸平铺在蒸碗中，铺上胡萝卜片，蒸锅水沸后大火蒸 10 分钟至熟。",
                    ),
                    CookingStep(
                        "配米饭",
                        "白米饭 120g 热好后盛盘，把蒸好的鸡胸和胡萝卜连汁浇在饭上即可。",
                    ),
                ),
            )
            // The dinner alternate uses 25/45/30; at 601 kcal it gives about 37.6 g protein, 67.6
            // g carbs and 20.0 g fat.
            MealType.DINNER -> SampleMeal(
                id = "sample-dinner-light", type = MealType.DINNER,
                dishName = "番茄豆腐蔬菜汤",
                description = "清爽暖胃，维生素丰富",
                calories = calories,
                proteinG = calories * 0.25 / 4.0,
                carbG = calories * 0.45 / 4.0,
                fatG = calories * 0.30 / 9.0,
                ingredients = listOf(
                    SampleIngredient("番茄", 200.0, "g"),
                    SampleIngredient("嫩豆腐", 150.0, "g"),
                    SampleIngredient("娃娃菜", 100.0, "g"),
                ),
                cookingSteps = listOf(
                    CookingStep(
                        "熬番茄底",
                        "番茄 200g 去皮切块，锅中加少许油煸出红汁，再加 600ml 清水煮沸。",
                    ),
                    CookingStep(
                        "加入豆腐",
                        "嫩豆腐 150g 切块轻轻放入番茄汤，小火煮 5 分钟入味。",
                    ),
                    CookingStep(
                        "烫娃娃菜",
                        "娃娃菜 100g 撕成小片加入，再煮 2 分钟至软，加少许盐调味即可出锅。",
                    ),
                ),
            )
            // The snack alternate splits 25/55/20 and lists two ingredients and two steps, fewer
            // than the other dishes.
            MealType.SNACK -> SampleMeal(
                id = "sample-snack-light", type = MealType.SNACK,
                dishName = "温牛奶燕麦",
                description = "温和加餐",
                calories = calories,
                proteinG = calories * 0.25 / 4.0,
                carbG = calories * 0.55 / 4.0,
                fatG = calories * 0.20 / 9.0,
                ingredients = listOf(
                    SampleIngredient("牛奶", 200.0, "ml"),
                    SampleIngredient("即食燕麦", 30.0, "g"),
                ),
                cookingSteps = listOf(
                    CookingStep("温牛奶", "牛奶 200ml 加热到 60 度左右，不要煮沸。"),
                    CookingStep("拌燕麦", "加入即食燕麦 30g 拌匀，泡 2 分钟即可食用。"),
                ),
            )
        }
    }
}
